/*
 * Shows full-screen preview pages of day clips, one PhotoView per item, and keeps decoded bitmaps
 * per position for later redecoding, rescaling and saving. convert tags the PhotoView with its
 * item and asks SimFileUtils.setImageDecrypt for a decrypted file. When the path arrives,
 * onImageLoaded hides the progress bar and shows either the decoded file or a default drawable. It
 * then stores an ImageBeautyBean in bitmapCache and notifies dataListener. reloadBitmap,
 * redecodeBitmap, rescaleBitmap and saveToAlbum all look up bitmapCache by position, so they do
 * nothing for a position that has not loaded yet or was dropped with removeCache.
 */
package com.bridarex.device.adapter

import com.bridarex.baselib.util.ScreenUtils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bridarex.baselib.R
import com.bridarex.baselib.bean.DayClipsDetailsBean
import com.bridarex.baselib.bean.ImageBeautyBean
import com.bridarex.baselib.photoView.PhotoView
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.ToastUtil
import app.config.AppConstants
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.io.File
import java.io.FileOutputStream

class BabyPreviewAdapter(list : ArrayList<DayClipsDetailsBean>) :
    BaseQuickAdapter<DayClipsDetailsBean, BaseViewHolder>(
    R.layout.item_baby_preview_media_pic, list) {

    /**
     * Keyed by the holder's layout position at the moment the image arrived; entries are only
     * removed through removeCache.
     */
    private val bitmapCache: MutableMap<Int, ImageBeautyBean> = HashMap()
    private var onItemClickListener : View.OnClickListener? = null
    /**
     * Also set by setOnGetDataListener. onDataLoaded fires after a decrypted file is shown,
     * onDefaultShown after the fallback drawable is shown.
     */
    var dataListener : OnDataListener? = null

    interface OnDataListener {
        fun onDataLoaded()
         fun onDefaultShown()
    }

     /**
      * onBindViewHolder(holder, position) runs only for a full rebind. Partial updates that carry payloads skip
      * it.
      */
     override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: List<Any>) {
        // A payload update leaves the shown image, the cache entry and the click listener as they
        // are.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        }
    }

    override fun convert(helper: BaseViewHolder, item: DayClipsDetailsBean) {
        val photoView = helper.getView<View>(R.id.previewMediaPic) as PhotoView
        val progressBar = helper.getView<View>(R.id.progress_bar) as ProgressBar

        photoView.initDisplay()
        photoView.initGesture()
        photoView.scaleType = ImageView.ScaleType.FIT_CENTER

        val dirPath = AppConstants.IMAGE_DIR
        val secretName = item.secretName
        photoView.tag = item
        // The callback can fire after this holder is rebound; it is then skipped, as the view
        // shows another item.
        SimFileUtils.setImageDecrypt(
            mContext, dirPath, item.deviceId, item.img, secretName
        ) { filePath ->
            if (photoView.tag === item) {
                onImageLoaded(progressBar, helper, photoView, item, filePath)
            }
        }

        // Applied only if a listener was registered before this bind; setOnItemClickListener does
        // not reach holders that are already bound.
        onItemClickListener?.let { listener->
            photoView.setOnClickListener(listener)
        }
    }

    /** 图片加载完成的回调 */
    private fun  onImageLoaded(
        progressBar : ProgressBar,
        helper: BaseViewHolder,
        photoView: PhotoView,
        item: DayClipsDetailsBean,
        filePath : String)  {

        progressBar.visibility = View.GONE
        // Read when the image arrives, not at bind time, so the cache key is the holder's position
        // at that moment.
        val position = helper.layoutPosition

        // An empty path takes the default drawable branch, which still caches an entry so the
        // later calls find a bitmap for this position.
        if (filePath.isNotEmpty()) {
            val bitmap = BitmapFactory.decodeFile(filePath)
            photoView.setImageBitmap(bitmap)
            bitmapCache[position] = ImageBeautyBean(filePath, photoView, bitmap)
            dataListener?.onDataLoaded()
        }else {
            val bitmap = BitmapFactory.decodeResource(mContext.resources, R.drawable.baby_wonderful_default)
            photoView.setImageResource(R.drawable.baby_wonderful_default)
            bitmapCache[position] = ImageBeautyBean(filePath, photoView, bitmap)
            dataListener?.onDefaultShown()
        }
        // Runs in both branches with the path exactly as received, after the image is already
        // shown.
        item.praiseAnalysis = SimFileUtils.readHeaderBase64(filePath)
    }

    fun reloadBitmap(position : Int) {
        if (bitmapCache.isEmpty()) return
        val imageBeautyBean = bitmapCache[position] ?: return


        // A failed decode returns without touching the cached bitmap or the view.
        val bitmap = BitmapFactory.decodeFile(imageBeautyBean.filePath) ?: return
        imageBeautyBean.bitmap = bitmap

        imageBeautyBean.photoView.setImageBitmap(bitmap)
    }

    fun removeCache(position: Int) {
        if (bitmapCache.isEmpty()) return
        bitmapCache.remove(position)
    }

    fun saveToAlbum(position: Int, filePath: String) {
        if (bitmapCache.isEmpty()) return
        bitmapCache[position]?.let { imageBeautyBean ->
            val name = imageBeautyBean.filePath
            val currentTimeMillis = System.currentTimeMillis()
            // Keeps the part after the last '/'. The millisecond prefix keeps repeated saves
            // apart, so a cached path ending in c.jpg is written to filePath/<millis>_c.jpg.
            val picName = name.substring(name.lastIndexOf("/")+1)
            val file = File("$filePath/${currentTimeMillis}_$picName")
            try {
                FileOutputStream(file).use { out ->
                    imageBeautyBean.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    out.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
            // The scan and toast run only after the write succeeded.
            ScreenUtils.notifyMediaScanner(mContext, filePath)
            ToastUtil.showCenter(mContext,
                mContext.resources.getString(R.string.file_download_success_to_album))
        }
    }

    /**
     * 仅重新解码，不缩放
     */
    fun redecodeBitmap(position: Int) {
        if (bitmapCache.isEmpty()) return
        val imageBeautyBean = bitmapCache[position] ?: return

        val bitmap = BitmapFactory.decodeFile(imageBeautyBean.filePath) ?: return
        imageBeautyBean.bitmap = bitmap

        imageBeautyBean.photoView.setImageBitmap(bitmap)
    }

    /**
     * 重新解码并应用 CGE 配置
     */
    fun rescaleBitmap(position: Int, maxWidth : Int, maxHeight: Int) {
        if (bitmapCache.isEmpty()) return
        val imageBeautyBean = bitmapCache[position] ?: return
        val bitmap = BitmapFactory.decodeFile(imageBeautyBean.filePath)
        // The same bitmap object passed to applyCgeConfig is then shown and cached; any return
        // value of that call is not used.
        SimFileUtils.applyCgeConfig(bitmap, maxWidth, maxHeight)
        imageBeautyBean.photoView.setImageBitmap(bitmap)
        imageBeautyBean.bitmap = bitmap

    }

    /**
     * Same effect as assigning dataListener directly; passing null stops both callbacks.
     */
    fun setOnGetDataListener(listener: OnDataListener?) {
        this.dataListener = listener
    }

    fun setOnItemClickListener(onClickListener : View.OnClickListener) {
        onItemClickListener= onClickListener
    }
}
