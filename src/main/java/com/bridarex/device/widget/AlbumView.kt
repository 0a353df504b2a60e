/*
 * Shows a list of day clips as a grid of up to six thumbnail cells, using one of six inflated
 * layouts chosen by list size. setData copies the list and rebuilds the children through
 * initLayout. bindItems binds the first five clips to fixed ids. A sixth clip, if present, goes to
 * a cell that can also show a "+N" count of the clips beyond six. Each cell gets a click handler
 * that reports the clip and its index, a video badge, and a thumbnail fetched through
 * SimFileUtils.setImageDecrypt and drawn with Glide.
 */
package com.bridarex.device.widget

import android.graphics.BitmapFactory


import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baselib.bean.DayClipsDetailsBean
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.device.R
import app.config.AppConstants

class AlbumView : ConstraintLayout {

    companion object {
        private val babyLikeDirCache: String = AppConstants.BABY_LIKE_DIR_CACHE_PRIVATE

        /**
         * Runs once the decrypt step hands back a local file path. It stores
         * SimFileUtils.readHeaderBase64 of that file in data.praiseAnalysis, then displays the
         * same file.
         */
        private fun loadWithAnalysis(
            data: DayClipsDetailsBean,
            albumView: AlbumView,
            imageView: ImageView,
            filePath: String
        ) {
            data.praiseAnalysis = SimFileUtils.readHeaderBase64(filePath)
            albumView.loadImageInto(filePath, imageView)
        }
    }

    /**
     * Ties one grid cell's image id and badge id to the position reported to the click listener.
     */
    data class LayoutConfig(
        val imageViewId: Int,
        val videoFlagId: Int,
        val index: Int
    )

    /**
     * Holds the list from the latest setData; bindItems indexes it directly, so it must stay in
     * step with the inflated layout.
     */
    private val clips = ArrayList<DayClipsDetailsBean>()
    private var imageClickListener: ((data: DayClipsDetailsBean, position: Int) -> Unit)? = null
    private val context: Context
    /**
     * Indexed by clip count minus one, capped at 5, so the last layout serves six or more clips.
     */
    private val layoutIds = intArrayOf(
        R.layout.item_album_1,
        R.layout.item_album_2,
        R.layout.item_album_3,
        R.layout.item_album_4,
        R.layout.item_album_5,
        R.layout.item_album_6
    )

    constructor(context: Context) : super(context) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
    }

    private fun initLayout(count: Int) {
        // A zero count returns before removeAllViews, so the children from an earlier setData stay
        // attached.
        if (count == 0) return
        removeAllViews()
        // Example: 3 clips gives index 2 (item_album_3), and 9 clips gives index 5 (item_album_6).
        val layoutIndex = when {
            count < 6 -> count - 1
            else -> 5
        }
        // Inflated without a parent, so layout params are set by hand before addView.
        val layout = LayoutInflater.from(context).inflate(
            layoutIds[layoutIndex], null, false
        )
        layout.layoutParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        bindItems(layout, count)
        addView(layout)
    }

    private fun loadThumbnail(data: DayClipsDetailsBean, imageView: ImageView) {
        SimFileUtils.setImageDecrypt(
            context,
            babyLikeDirCache,
            data.deviceId,
            data.thumbnail,
            data.secretName
        ) { filePath ->
            loadWithAnalysis(data, this, imageView, filePath)
        }
    }

    private fun createLayoutConfigs(): List<LayoutConfig> {
        return listOf(
            LayoutConfig(R.id.like_image1, R.id.videoFlag1, 0),
            LayoutConfig(R.id.like_image2, R.id.videoFlag2, 1),
            LayoutConfig(R.id.like_image3, R.id.videoFlag3, 2),
            LayoutConfig(R.id.like_image4, R.id.videoFlag4, 3),
            LayoutConfig(R.id.like_image5, R.id.videoFlag5, 4)
        )
    }

    /**
     * Every failure ends with the view unchanged or showing the default drawable. Exceptions are
     * swallowed, and a null request manager loads nothing.
     */
    private fun loadImageInto(filePath: String?, imageView: ImageView) {
        try {
            if (filePath.isNullOrEmpty()) {
                GlideProvider.getRequestManager(context)
                    ?.load(R.drawable.baby_wonderful_default)
                    ?.into(imageView)
            } else if (filePath.contains(".jpg")) {
                GlideProvider.getRequestManager(context)
                    ?.load(filePath)
                    ?.placeholder(R.drawable.baby_wonderful_default)
                    ?.error(R.drawable.baby_wonderful_default)
                    ?.into(imageView)
            } else {
                // Files without a .jpg name are decoded to a bitmap first
                val bitmap = BitmapFactory.decodeFile(filePath)
                GlideProvider.getRequestManager(context)
                    ?.load(bitmap)
                    ?.placeholder(R.drawable.baby_wonderful_default)
                    ?.error(R.drawable.baby_wonderful_default)
                    ?.into(imageView)
            }
        } catch (ignored: Exception) {
        }
    }

    private fun setItemClick(imageView: ImageView, data: DayClipsDetailsBean, index: Int) {
        imageView.setOnClickListener { 
            imageClickListener?.invoke(data, index) 
        }
    }

    private fun bindMoreOverlay(layout: View, data: DayClipsDetailsBean, count: Int) {
        // Example: 9 clips gives overflowCount 3 and the text "+3"; with exactly 6 clips the text
        // view is INVISIBLE.
        val overflowCount = count - 6
        val moreOverflowTextView = layout.findViewById<TextView>(R.id.moreTv)
        
        val config = LayoutConfig(R.id.like_image6, R.id.videoFlag6, 5)
        bindItem(layout, data, config)
        
        val showOverflow = count > 6
        moreOverflowTextView.visibility = if (showOverflow) View.VISIBLE else View.INVISIBLE
        if (showOverflow) {
            moreOverflowTextView.text = buildString { append("+$overflowCount") }
        }
    }

    private fun bindItems(layout: View, count: Int) {
        val configs = createLayoutConfigs()
        // Each chosen layout must contain like_image/videoFlag ids for every bound position, or
        // findViewById yields null and binding fails.
        val itemCount = minOf(count, 5)
        
        repeat(itemCount) { i ->
            bindItem(layout, clips[i], configs[i])
        }
        
        // The sixth clip, clips[5], is bound only here, together with the overflow label.
        if (count > 5) {
            bindMoreOverlay(layout, clips[5], count)
        }
    }

    /**
     * Click handler, badge and thumbnail are bound independently, so the cell responds to taps
     * before its image arrives.
     */
    private fun bindItem(layout: View, data: DayClipsDetailsBean, config: LayoutConfig) {
        val imageView = layout.findViewById<ImageView>(config.imageViewId)
        val videoFlag = layout.findViewById<ImageView>(config.videoFlagId)
        
        setItemClick(imageView, data, config.index)
        setVideoFlag(videoFlag, data.video)
        loadThumbnail(data, imageView)
    }

    private fun setVideoFlag(videoFlag: ImageView, videoPath: String?) {
        videoFlag.visibility = if (!videoPath.isNullOrEmpty()) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The handler is read at tap time, so it can be set before or after setData.
     */
    fun setClickListener(imageClick: (DayClipsDetailsBean, Int) -> Unit) {
        imageClickListener = imageClick
    }

    /**
     * Copies the items, so later changes to the caller's list do not affect the bound cells.
     */
    fun setData(data: List<DayClipsDetailsBean>) {
        clips.clear()
        clips.addAll(data)
        initLayout(data.size)
    }
}
