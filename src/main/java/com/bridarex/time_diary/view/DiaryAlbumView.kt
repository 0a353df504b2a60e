/*
 * Shows a liked-item album as a thumbnail grid and rebuilds its whole child layout whenever data
 * is set. initLayout inflates the layout matching min(count, 3) items, and onDrawLayout binds each
 * filled slot with a click callback, a local or decrypted thumbnail, a '+N' label past three
 * items, and a video badge. setOnClickListener must run before any thumbnail is tapped.
 */
package com.bridarex.time_diary.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.time_diary.R
import com.bridarex.time_diary.data.LikeDataInfo
import app.config.AppConstants
import kotlin.math.min

class DiaryAlbumView : ConstraintLayout {

    private val context: Context
    private val data = ArrayList<LikeDataInfo>()

    /**
     * Layouts indexed by item count 0 to 6; only indexes up to SHOW_MAX are inflated, because
     * initLayout clamps the count.
     */
    private val layouts = IntArray(7)
    /**
     * lateinit and read only when a tap happens, so a listener set after setData still works, but
     * a tap before any listener is set throws.
     */
    private lateinit var onClickListener: (rootview: LikeDataInfo, position: Int) -> Unit
    /**
     * Slot i pairs an image view id with its video badge id; six slots exist, but at most three
     * are filled.
     */
    private val viewItemList = ArrayList<Pair<Int, Int>>()

    private var isLocal = false

    constructor(context: Context) : super(context) {
        viewItemList.add(Pair(R.id.like_image1, R.id.videoFlag1))
        viewItemList.add(Pair(R.id.like_image2, R.id.videoFlag2))
        viewItemList.add(Pair(R.id.like_image3, R.id.videoFlag3))
        viewItemList.add(Pair(R.id.like_image4, R.id.videoFlag4))
        viewItemList.add(Pair(R.id.like_image5, R.id.videoFlag5))
        viewItemList.add(Pair(R.id.like_image6, R.id.videoFlag6))
        this.context = context
        init()
    }

    constructor(context: Context, set: AttributeSet?) : super(context, set) {
        viewItemList.add(Pair(R.id.like_image1, R.id.videoFlag1))
        viewItemList.add(Pair(R.id.like_image2, R.id.videoFlag2))
        viewItemList.add(Pair(R.id.like_image3, R.id.videoFlag3))
        viewItemList.add(Pair(R.id.like_image4, R.id.videoFlag4))
        viewItemList.add(Pair(R.id.like_image5, R.id.videoFlag5))
        viewItemList.add(Pair(R.id.like_image6, R.id.videoFlag6))
        this.context = context
        init()
    }

    private fun init() {
        layouts[0] = R.layout.time_diary_item_album_0
        layouts[1] = R.layout.time_diary_item_album_1
        layouts[2] = R.layout.time_diary_item_album_2
        layouts[3] = R.layout.time_diary_item_album_3
        layouts[4] = R.layout.time_diary_item_album_4
        layouts[5] = R.layout.time_diary_item_album_5
        layouts[6] = R.layout.time_diary_item_album_6
        initLayout(data.size)
    }

    fun setData(data: List<LikeDataInfo>, isLocal: Boolean = false) {
        this.isLocal = isLocal
        this.data.clear()
        this.data.addAll(data)
        initLayout(data.size)
    }

    fun setOnClickListener(onClickListener: (rootview: LikeDataInfo, position: Int) -> Unit) {
        this.onClickListener = onClickListener
    }

    private fun initLayout(layoutId: Int) {
        removeAllViews()
        val rootView = LayoutInflater.from(context)
            .inflate(layouts[min(layoutId, SHOW_MAX)], null, false)
        // With no items there is no slot to bind, so the empty layout is added as it is.
        if (layoutId == 0) {
            addView(rootView)
            return
        }

        rootView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        for (i in 0 until min(layoutId, SHOW_MAX)) {
            onDrawLayout(rootView, i, layoutId > SHOW_MAX)
        }
        addView(rootView)
    }

    private fun onDrawLayout(rootView: View, i: Int, isMore: Boolean) {
        val dataInfo = data[i]
        // isMore is the same for every slot, so each slot writes the same label text again.
        if (isMore) {
            rootView.findViewById<TextView>(R.id.moreTv).apply {
                visibility = View.VISIBLE
                text = "+${data.size - SHOW_MAX}"
            }
        }
        rootView.findViewById<AppCompatImageView>(viewItemList[i].first).apply {
            this.setOnClickListener { this@DiaryAlbumView.onClickListener.invoke(dataInfo, i) }
            if (isLocal) {
                loadImage(this, dataInfo.thumbnail)
            } else {
                //加载图片
                SimFileUtils.setImageDecrypt(this@DiaryAlbumView.context, cachePath, dataInfo.deviceId, dataInfo.thumbnail, dataInfo.secretName) {
                    val headData = SimFileUtils.readHeaderBase64(it)
                    dataInfo.praiseAnalysis = headData
                    loadImage(this, it)
                }
        }}
        rootView.findViewById<AppCompatImageView>(viewItemList[i].second).apply {
            // INVISIBLE keeps the badge's space in the layout when the item has no video.
            visibility = if (dataInfo.video.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }
    }

    private fun loadImage(imageView: AppCompatImageView, url: String) {
        // Empty paths show the default drawable without making a request for the path.
        if (url.isNotEmpty()) {
            GlideProvider.getRequestManager(context)?.load(url)
                ?.placeholder(R.drawable.baby_wonderful_default)
                ?.error(R.drawable.baby_wonderful_default)?.into(imageView)
        } else {
            GlideProvider.getRequestManager(context)?.load(R.drawable.baby_wonderful_default)
                ?.into(imageView)
        }
    }

    companion object {
        val cachePath: String = AppConstants.BABY_LIKE_DIR_CACHE_PRIVATE
        private const val SHOW_MAX = 3
    }
}
