/*
 * Shows up to four month thumbnails in a template chosen by item count, and loads each one through
 * OssFileUtils and Glide. setData copies the items and reverses a two-item list. initLayout then
 * inflates the template and binds each index to its image view. Click handlers are attached only
 * when a listener is already set, so setOnItemClickListener must come before setData.
 */
package com.bridarex.cloud.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.cloud.R
import com.bridarex.cloud.data.YearItem
import com.bridarex.cloud.manager.OssFileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.math.max

class CloudMonthView : ConstraintLayout {
    private lateinit var context: Context
    private val items = mutableListOf<YearItem>()
    private val layoutIds = IntArray(4)
    private val imageViewIds = arrayListOf(R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4)
    private var itemClickListener: ((Int) -> Unit)? = null

    constructor(context: Context) : super(context) {
        this.context = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.context = context
        init()
    }

    private fun init() {
        layoutIds[0] = R.layout.cloud_item_month_1
        layoutIds[1] = R.layout.cloud_item_month_2
        layoutIds[2] = R.layout.cloud_item_month_3
        layoutIds[3] = R.layout.cloud_item_month_4
        initLayout(items.size)
    }

    private fun initLayout(count: Int) {
        removeAllViews()
        // Count n picks template n-1; zero items, as on construction, clamp to the first template
        // and bind nothing.
        val layoutId = layoutIds[max(0, count - 1)]

        val inflate = LayoutInflater.from(context).inflate(layoutId, null, false)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        inflate.layoutParams = params

        repeat(count) {
            bindItem(inflate, it)
        }

        addView(inflate)
    }

    private fun bindItem(v: View, index: Int) {
        val item = items[index]
        val imageView = v.findViewById<AppCompatImageView>(imageViewIds[index])
        // A listener set later is not attached to views already bound; it takes effect on the next
        // setData.
        itemClickListener?.let { listener ->
            imageView.setOnClickListener {
                listener.invoke(index)
            }
        }
        // The owner id is userId when sourceType is 2 and userId is non-empty; otherwise it is
        // deviceId.
        OssFileUtils.cacheImage(
            item.userId,
            item.thumbnail,
            item.secretName,
            if (item.sourceType == 2 && item.userId.isNotEmpty()) item.userId else item.deviceId,
            item.yearMonthDay
        ) { path ->
            MainScope().launch(Dispatchers.Main) {
                val requestManager = GlideProvider.getRequestManager(this@CloudMonthView.context)
                requestManager?.load(path)?.into(imageView)
            }
        }
    }

    fun setData(data: List<YearItem>) {
        items.clear()
        items.addAll(data)
        // two items are shown in reverse order
        if (data.size == 2) {
            // Indices reported to the click listener refer to this reversed order: for input [A,
            // B], tapping the first slot reports 0, which is B.
            items.reverse()
        }
        initLayout(items.size)
    }

    fun setOnItemClickListener(onItemClickListener: (Int) -> Unit) {
        itemClickListener = onItemClickListener
    }
}
