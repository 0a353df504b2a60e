/*
 * Lays out one to three album entries for a single day in one of four inflated templates, and
 * binds each slot's thumbnail, video marker and selection checkbox. setData stores the mode, the
 * selection flags and the items. initLayout then picks a template by item count and mode, and
 * calls bindItem for each index. bindItem writes the selection state back into each AlbumInfoData
 * and fires onItemCheckedListener, so that listener must be set before setData is called with any
 * items.
 */
package com.bridarex.cloud.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.cloud.R
import com.bridarex.cloud.data.AlbumInfoData
import com.bridarex.cloud.manager.OssFileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class CloudDayView : ConstraintLayout {

    private lateinit var context: Context
    /**
     * Only its parity matters, and only with three items, where odd values pick the left-aligned
     * template. Kotlin's % keeps the sign, so mode -1 gives -1 and falls to the right-aligned one.
     */
    private var mode: Int = 0
    private val items = mutableListOf<AlbumInfoData>()
    private val layoutIds = IntArray(4)
    /**
     * Per-slot view ids for the image, video marker and checkbox, indexed by item position; its
     * three entries cap how many items bindItem can bind.
     */
    private val itemViewIds = arrayListOf(
        Triple(R.id.like_image1, R.id.videoFlag1, R.id.checkBox1), 
        Triple(R.id.like_image2, R.id.videoFlag2, R.id.checkBox2), 
        Triple(R.id.like_image3, R.id.videoFlag3, R.id.checkBox3)
    )
    private lateinit var onItemClickListener: (Int) -> Unit
    private lateinit var onItemCheckedListener: () -> Unit
    private var selectable: Boolean = false
    private var selected: Boolean = false

    constructor(context: Context) : super(context) {
        this.context = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.context = context
        init()
    }

    private fun init() {
        layoutIds[0] = R.layout.cloud_item_day_1
        layoutIds[1] = R.layout.cloud_item_day_2
        layoutIds[2] = R.layout.cloud_item_day_3_right
        layoutIds[3] = R.layout.cloud_item_day_3_left
        initLayout(items.size)
    }

    private fun initLayout(count: Int) {
        removeAllViews()
        // Zero items, as on construction, use the single-item template and bind nothing.
        val layoutId = when (count) {
            1 -> layoutIds[0]
            2 -> layoutIds[1]
            3 -> {
                // odd modes use the left-aligned three-item layout
                if (mode % 2 == 1) layoutIds[3] else layoutIds[2]
            }
            else -> layoutIds[0]
        }

        // Inflating without a parent drops the root's XML layout params, so full width and
        // wrap-content height are set explicitly before adding it.
        val inflate = LayoutInflater.from(context).inflate(layoutId, null, false)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        inflate.layoutParams = params

        repeat(count) {
            bindItem(inflate, it)
        }

        addView(inflate)
    }

    fun bindItem(v: View, index: Int) {
        val item = items[index]
        val imageView = v.findViewById<AppCompatImageView>(itemViewIds[index].first)
        val videoFlag = v.findViewById<AppCompatImageView>(itemViewIds[index].second)
        val checkBox = v.findViewById<CheckBox>(itemViewIds[index].third)
        // In selection mode a tap on the image toggles the checkbox by hand and mirrors the new
        // state into the item; otherwise the tap reports the item's position.
        imageView.setOnClickListener {
            if (selectable) {
                checkBox.isChecked = !checkBox.isChecked
                item.select = checkBox.isChecked
                onItemCheckedListener.invoke()
            } else {
                onItemClickListener.invoke(index)
            }
        }

        // A CheckBox toggles itself before its click listener runs, so isChecked already holds the
        // new state here.
        checkBox.setOnClickListener {
            item.select = checkBox.isChecked
            onItemCheckedListener.invoke()
        }

        videoFlag.visibility = if (item.dataType == 0) View.INVISIBLE else View.VISIBLE

        checkBox.visibility = if (selectable) View.VISIBLE else View.INVISIBLE

        checkBox.isChecked = selected

        item.select = selected

        // Fired once per bound item, so three items trigger it three times during one setData.
        onItemCheckedListener.invoke()
        // Without a thumbnail, dataType 0 items cache the full url through cacheImage and other
        // types go through cacheVideo; with a thumbnail, the thumbnail is cached instead.
        if (item.thumbnail.isNullOrEmpty()) {
            if (item.dataType == 0) {
                // The owner id is userId when sourceType is 2 and userId is non-empty; otherwise
                // it is deviceId.
                OssFileUtils.cacheImage(
                    item.userId,
                    item.url,
                    item.secretName,
                    if (item.sourceType == 2 && item.userId.isNullOrEmpty().not()) item.userId else item.deviceId,
                    item.yearMonthDay
                ) { path ->
                    MainScope().launch(Dispatchers.Main) {
                        // The load is switched to Dispatchers.Main, where Glide's into must run; a
                        // null request manager skips the load.
                        val requestManager = GlideProvider.getRequestManager(this@CloudDayView.context)
                        requestManager?.load(path)?.into(imageView)
                    }
                }
            } else {
                OssFileUtils.cacheVideo(item.userId, item.deviceId, item.url, item.yearMonthDay) { path ->
                    MainScope().launch(Dispatchers.Main) {
                        val requestManager = GlideProvider.getRequestManager(this@CloudDayView.context)
                        requestManager?.load(path)?.into(imageView)
                    }
                }
            }
        } else {
            OssFileUtils.cacheImage(
                item.userId,
                item.thumbnail,
                item.secretName,
                if (item.sourceType == 2 && item.userId.isNullOrEmpty().not()) item.userId else item.deviceId,
                item.yearMonthDay
            ) { path ->
                MainScope().launch(Dispatchers.Main) {
                    val requestManager = GlideProvider.getRequestManager(this@CloudDayView.context)
                    requestManager?.load(path)?.into(imageView)
                }
            }
        }
    }

    fun setData(mode: Int, data: List<AlbumInfoData>, selectable: Boolean, selected: Boolean) {
        this.mode = mode
        this.selectable = selectable
        this.selected = selected
        items.clear()
        items.addAll(data)
        initLayout(items.size)
    }

    fun setOnItemClickListener(onItemClickListener: (Int) -> Unit) {
        this.onItemClickListener = onItemClickListener
    }

    fun setOnItemCheckedListener(onItemCheckedListener: () -> Unit) {
        this.onItemCheckedListener = onItemCheckedListener
    }
}
