/*
 * A ConstraintLayout that shows up to six album thumbnails. It inflates one of seven layouts
 * chosen by item count, then binds each slot in that layout. setData replaces the list and calls
 * initLayout, which removes every child, inflates layoutIds[min(size, 6)] and runs onDrawLayout
 * once per shown slot. Each slot gets a click listener, a video badge state and an asynchronous
 * cache call whose result Glide loads on the main thread. Call setOnClickListener before any image
 * can be tapped.
 */
package com.bridarex.cloud.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.cloud.R
import com.bridarex.cloud.data.AlbumInfoData
import com.bridarex.cloud.manager.OssFileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.math.min

class CloudAlbumView : ConstraintLayout {

    private val context: Context
    /**
     * Indexed by shown item count, 0 to 6; each entry is the layout holding that many slots.
     */
    private val layoutIds = IntArray(7)
    // Each image view id paired with the id of its video badge
    private val imageIdPairs = arrayListOf(
        R.id.like_image1 to R.id.videoFlag1,
        R.id.like_image2 to R.id.videoFlag2,
        R.id.like_image3 to R.id.videoFlag3,
        R.id.like_image4 to R.id.videoFlag4,
        R.id.like_image5 to R.id.videoFlag5,
        R.id.like_image6 to R.id.videoFlag6
    )
    /**
     * onDrawLayout reads this by index, so it must hold at least min(size, 6) entries whenever
     * initLayout(size) runs.
     */
    private val albums = arrayListOf<AlbumInfoData>()
    /**
     * Tapping an image before setOnClickListener throws UninitializedPropertyAccessException.
     */
    private lateinit var onClickListener: (position: Int) -> Unit

    constructor(context: Context) : super(context) {
        this.context = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.context = context
        init()
    }

    private fun init() {
        layoutIds[0] = R.layout.cloud_item_album_0
        layoutIds[1] = R.layout.cloud_item_album_1
        layoutIds[2] = R.layout.cloud_item_album_2
        layoutIds[3] = R.layout.cloud_item_album_3
        layoutIds[4] = R.layout.cloud_item_album_4
        layoutIds[5] = R.layout.cloud_item_album_5
        layoutIds[6] = R.layout.cloud_item_album_6

        // albums is still empty here, so the view starts with the zero-item layout.
        initLayout(albums.size)
    }

    fun initLayout(size: Int) {
        removeAllViews()

        // For example, 9 items pick layout 6 and draw six slots, and onDrawLayout shows "+3".
        val layoutIndex = min(size, 6)
        val targetLayout = LayoutInflater.from(context).inflate(layoutIds[layoutIndex],null,false)

        // With no items the bare layout is added and no slot is bound.
        if (size == 0) {
            addView(targetLayout)
            return
        }

        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        targetLayout.layoutParams = params

        // At most six items are drawn; the rest are shown as a "+N" counter
        for (index in 0 until min(size, 6)) {
            onDrawLayout(targetLayout, index, size > 6)
        }

        addView(targetLayout)
    }

    fun onDrawLayout(targetLayout: View, index: Int, isOverLimit: Boolean) {
        val albumBean = albums[index]

        // Runs for every slot when over the limit, setting the same counter each time: 8 items
        // give "+2".
        isOverLimit.takeIf { it }?.also {
            with(targetLayout.findViewById<TextView>(R.id.moreTv)) {
                visibility = View.VISIBLE
                text = "+${albums.size - 6}"
            }
        }

        val image = targetLayout.findViewById<AppCompatImageView>(imageIdPairs[index].first).also {
            it.setOnClickListener { onClickListener.invoke(index) }
        }

        targetLayout.findViewById<AppCompatImageView>(imageIdPairs[index].second).also {
            // A dataType of 0 hides the badge with INVISIBLE, which keeps its space; any other
            // value shows it.
            val visible = albumBean.dataType == 0

            it.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        }

        // A non-empty thumbnail takes priority. Otherwise dataType 0 caches url as an image, and
        // any other type goes through cacheVideo. The fourth argument is userId when sourceType is
        // 2 and userId is non-empty, and deviceId otherwise.
        if (!albumBean.thumbnail.isNullOrEmpty()) {
            OssFileUtils.cacheImage(
                albumBean.userId,
                albumBean.thumbnail,
                albumBean.secretName,
                if (albumBean.sourceType == 2 && !albumBean.userId.isNullOrEmpty()) albumBean.userId else albumBean.deviceId,
                albumBean.yearMonthDay
            ) {
                // The cached result is loaded on the main dispatcher. If getRequestManager returns
                // null, nothing is loaded.
                MainScope().launch(Dispatchers.Main) {
                    GlideProvider.getRequestManager(context)?.load(it)?.into(image)
                }
            }
        } else if (albumBean.dataType == 0) {
            OssFileUtils.cacheImage(
                albumBean.userId,
                albumBean.url,
                albumBean.secretName,
                if (albumBean.sourceType == 2 && !albumBean.userId.isNullOrEmpty()) albumBean.userId else albumBean.deviceId,
                albumBean.yearMonthDay
            ) {
                MainScope().launch(Dispatchers.Main) {
                    GlideProvider.getRequestManager(context)?.load(it)?.into(image)
                }
            }
        } else {
            OssFileUtils.cacheVideo(
                albumBean.userId,
                albumBean.deviceId,
                albumBean.url,
                albumBean.yearMonthDay
            ) {
                MainScope().launch(Dispatchers.Main) {
                    GlideProvider.getRequestManager(context)?.load(it)?.into(image)
                }
            }
        }
    }

    fun setData(data: List<AlbumInfoData>) {
        // The list is filled before initLayout, because onDrawLayout reads albums by index.
        albums.clear()
        albums.addAll(data)
        initLayout(data.size)
    }

    fun setOnClickListener(onClickListener: (position: Int) -> Unit) {
        this.onClickListener = onClickListener
    }

    companion object
}
