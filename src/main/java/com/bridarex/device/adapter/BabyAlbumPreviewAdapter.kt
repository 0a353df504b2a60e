package com.bridarex.device.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.config.AppConstants
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.base.AIoTProTraitVideoPlayer
import com.bridarex.baselib.bean.DayClipsDetailsBean
import com.bridarex.baselib.photoView.PhotoView
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.device.R
import com.bridarex.device.bean.MusicSelectBean
import com.bridarex.device.widget.popupwindow.MusicListPopup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import mixer.AudioMixer
import java.io.File
import java.io.FileOutputStream

/**
 * The pages of the time album's preview: a picture (decrypted, with the picture-edit filters) or a
 * video, played with the background music the user picks. Videos are fetched into the album cache
 * before they play, and are shared or saved from there (mixed with the picked music first).
 */
class BabyAlbumPreviewAdapter(
    private val musicList: MutableList<MusicSelectBean>,
    clips: ArrayList<DayClipsDetailsBean>,
    private var currentPosition: Int,
    private val isLocal: Boolean
) : BaseQuickAdapter<DayClipsDetailsBean, BaseViewHolder>(R.layout.item_baby_album_preview, clips) {

    private val pictures = HashMap<Int, Picture>()
    private val players = HashMap<Int, AIoTProTraitVideoPlayer>()
    private var onImageClick: (() -> Unit)? = null
    /** The music picked for the video pages (no music when null). */
    private var music: MusicSelectBean? = null

    private class Picture(val filePath: String, val view: PhotoView, var bitmap: Bitmap?)

    override fun convert(helper: BaseViewHolder, item: DayClipsDetailsBean) {
        val position = helper.layoutPosition
        val photoView = helper.getView<PhotoView>(R.id.previewMediaPic)
        val progressBar = helper.getView<ProgressBar>(R.id.progress_bar)
        val player = helper.getView<AIoTProTraitVideoPlayer>(R.id.albumVideoPlayer)
        val isVideo = !item.video.isNullOrEmpty()
        photoView.tag = item
        photoView.visibility = if (isVideo) View.GONE else View.VISIBLE
        player.visibility = if (isVideo) View.VISIBLE else View.GONE
        if (isVideo) {
            progressBar.visibility = View.GONE
            players[position] = player
            if (position == currentPosition) startPlay(position)
            return
        }
        photoView.initDisplay()
        photoView.initGesture()
        photoView.scaleType = ImageView.ScaleType.FIT_CENTER
        photoView.setOnClickListener { onImageClick?.invoke() }
        val show = { filePath: String ->
            progressBar.visibility = View.GONE
            val bitmap = if (filePath.isNotEmpty()) BitmapFactory.decodeFile(filePath) else null
            if (bitmap != null) photoView.setImageBitmap(bitmap) else photoView.setImageResource(R.drawable.baby_wonderful_default)
            pictures[position] = Picture(filePath, photoView, bitmap)
        }
        if (isLocal) {
            show(item.img ?: "")
        } else {
            // A callback that comes after the page was rebound to another item is skipped.
            SimFileUtils.setImageDecrypt(mContext, AppConstants.IMAGE_DIR, item.deviceId, item.img, item.secretName) {
                if (photoView.tag === item) show(it)
            }
        }
    }

    fun setOnImageClickListener(listener: () -> Unit) {
        onImageClick = listener
    }

    fun setCurrentPosition(position: Int) {
        currentPosition = position
    }

    /** A new filter starts from the unfiltered picture. */
    fun applyFilter(position: Int) = exitBeautyMode(position)

    /** Shows the picture at position through filter filterIndex at the slider's strength. */
    fun setFilterIntensity(position: Int, filterIndex: Int, intensity: Int) {
        val picture = pictures[position] ?: return
        val original = BitmapFactory.decodeFile(picture.filePath) ?: return
        val filtered = original.copy(Bitmap.Config.ARGB_8888, true)
        SimFileUtils.applyCgeConfig(filtered, filterIndex, intensity)
        picture.bitmap = filtered
        picture.view.setImageBitmap(filtered)
    }

    /** Back to the picture as it was loaded. */
    fun exitBeautyMode(position: Int) {
        val picture = pictures[position] ?: return
        picture.bitmap = BitmapFactory.decodeFile(picture.filePath)
        picture.view.setImageBitmap(picture.bitmap)
    }

    /** Writes the picture as it is shown (filter included) into dir and tells the gallery. */
    fun saveFilterImage(position: Int, dir: String) {
        val picture = pictures[position] ?: return
        val bitmap = picture.bitmap ?: return
        FileUtils.createOrExistsDir(dir)
        val file = File(dir, "${System.currentTimeMillis()}_${picture.filePath.substringAfterLast("/")}")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ScreenUtils.scanMediaFile(mContext, file.path)
        ToastUtil.showCenter(mContext, mContext.getString(R.string.file_download_success_to_album))
    }

    /** Plays the video page at position, from its cached copy (fetched first when missing). */
    fun startPlay(position: Int) {
        val video = data.getOrNull(position)?.video ?: return
        val player = players[position] ?: return
        localVideo(video) { path ->
            if (path.isNotEmpty()) {
                player.setUpVideo(path, "", false)
                player.setMusicVideoPlayMode(music != null)
                player.setBackgroundMusic(music?.musicUrl)
            }
        }
    }

    fun stopPlay(position: Int) {
        players[position]?.releaseVideo()
    }

    fun release() {
        players.values.forEach { it.releaseVideo() }
        players.clear()
    }

    /** Redraws the page left at position after a delete (a video page starts playing). */
    fun refreshCurrent(position: Int, isVideo: Boolean) {
        currentPosition = position
        players.values.forEach { it.releaseVideo() }
        players.clear()
        pictures.clear()
        if (isVideo) notifyItemChanged(position)
    }

    /** The background-music list; a pick plays the video at position with it. */
    fun showMusicSelect(position: Int, video: String?) {
        MusicListPopup.show(mContext, musicList, music?.id ?: 0) { _, _, item ->
            music = item as? MusicSelectBean
            startPlay(position)
        }
    }

    /**
     * The video at position as a file: shared (share), saved into the phone's album (download), or
     * only fetched into the album cache (neither: the liked video kept for home).
     */
    fun exportVideo(share: Boolean, position: Int, video: String?, download: Boolean) {
        if (video.isNullOrEmpty()) return
        localVideo(video) { path ->
            if (path.isEmpty()) {
                ToastUtil.showDefault(mContext, mContext.getString(R.string.aws_download))
                return@localVideo
            }
            val musicUrl = music?.musicUrl
            if (musicUrl.isNullOrEmpty()) {
                deliverVideo(share, download, path)
            } else {
                val mixed = "${File(path).parent}/BGM_${music?.id}_${File(path).name}"
                val started = AudioMixer(path, musicUrl, mixed, object : AudioMixer.Callback {
                    override fun onSuccess(path: String) = deliverVideo(share, download, path)
                    override fun onFailure(e: Exception) = deliverVideo(share, download, path)
                }).start()
                if (!started) deliverVideo(share, download, path)
            }
        }
    }

    private fun deliverVideo(share: Boolean, download: Boolean, path: String) {
        if (share) {
            ShareUtils2.shareVideo(mContext, File(path), 1)
        } else if (download) {
            ScreenUtils.copyFileWithToast(mContext, false, path, "${AppConstants.ALBUM_DIR}/${File(path).name}",
                mContext.getString(R.string.file_download_success_to_album))
        }
    }

    /** The local copy of a clip's video: itself for a local clip, else the album cache's copy. */
    private fun localVideo(video: String, onReady: (String) -> Unit) {
        if (isLocal) {
            onReady(video)
            return
        }
        val path = "${AppConstants.GALLERY_PATH}/${video.substringAfterLast("/")}"
        if (FileUtils.isFileExists(path) && File(path).length() > 0) {
            onReady(path)
        } else {
            OssUtils.downFromOSS(video, path, onReady)
        }
    }
}
