/*
 * Shows access records grouped by date, where each row has a header and a nested list that the
 * header collapses or expands with a 300 ms height animation. Rows are recycled, so convert
 * restores each row's state from the collapsedItems set, and the click listener updates both the
 * view and that set. expandView measures a target height once layout has run, then animateHeight
 * applies a new height on every frame through applyAnimatedHeight. collapseView animates the
 * height down to zero and hides the view only when the animation ends.
 */
package com.bridarex.device.adapter

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.device.R
import com.bridarex.device.data.DeviceAccessRecordsData
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.util.ArrayList

class DeviceAccessRecordsAdapter(data: ArrayList<DeviceAccessRecordsData>) :
    BaseQuickAdapter<DeviceAccessRecordsData, BaseViewHolder>(
        R.layout.adapter_device_access_records, data
    ) {

    /**
     * Holds the groups the user collapsed. Lookup uses data class equality, so two groups with the
     * same date and records share one state.
     */
    private val collapsedItems = mutableSetOf<DeviceAccessRecordsData>()


    override fun convert(helper: BaseViewHolder, item: DeviceAccessRecordsData) {

        val dateLayout = helper.itemView.findViewById<RelativeLayout>(R.id.dateLayout)
        val dateView = helper.itemView.findViewById<AppCompatTextView>(R.id.dateView)

        val expandView = helper.itemView.findViewById<AppCompatImageView>(R.id.expandView)
        val recordsRecyclerView = helper.itemView.findViewById<RecyclerView>(R.id.recordsRecyclerView)

        dateView.text = item.date

        if (collapsedItems.contains(item)) {
            recordsRecyclerView.visibility = View.GONE
            expandView.rotation = 90f
        } else {
            // Resets the height to WRAP_CONTENT because an earlier animation on this recycled view
            // may have left a fixed height, such as 0 after a collapse.
            val params = recordsRecyclerView.layoutParams
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            recordsRecyclerView.layoutParams = params
            recordsRecyclerView.visibility = View.VISIBLE
            expandView.rotation = -90f
        }

        dateLayout.setOnClickListener {
            // Toggles on the view's current visibility. Collapsing keeps the list VISIBLE until
            // its animation ends.
            if (recordsRecyclerView.visibility == View.VISIBLE) {
                recordsRecyclerView.collapseView()
                expandView.rotation = 90f
                collapsedItems.add(item)
            } else {
                recordsRecyclerView.expandView()
                expandView.rotation = -90f
                collapsedItems.remove(item)
            }
        }

        // A new DeviceAccessAdapter and layout manager are built on every bind from this group's
        // own records.
        val adapter = DeviceAccessAdapter(item.data)
        recordsRecyclerView.layoutManager = LinearLayoutManager(mContext)
        recordsRecyclerView.adapter = adapter
    }

    // 展开视图
    fun View.expandView() {

        visibility = View.VISIBLE

        post {
            // A list collapsed to height 0 is measured at full height with UNSPECIFIED, for
            // example 480 px, and then animates from 0 to 480.
            val targetHeight = if (height > 0) {
                height
            } else {
                measure(
                    View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                measuredHeight
            }
            animateHeight(0, targetHeight)
        }
    }

    fun View.collapseView() {
        // Starts from the current laid-out height, for example 480 down to 0, and sets GONE only
        // afterwards.
        val startHeight = height
        animateHeight(startHeight, 0) {
            hideView()
        }
    }

    fun View.animateHeight(startHeight: Int, targetHeight: Int, onEnd: (() -> Unit)? = null) {
        ValueAnimator.ofInt(startHeight, targetHeight).apply {
            // Duration is in milliseconds.
            duration = 300
            addUpdateListener { animator ->
                applyAnimatedHeight(animator)
            }
            // The end listener is added even when onEnd is null, and then it does nothing.
            addListener(animationEndAction { onEnd?.invoke() })
            start()
        }
    }

    private fun View.applyAnimatedHeight(animator: ValueAnimator) {
        // ofInt produces Int values, so this cast holds. Reassigning layoutParams lays the view
        // out again at this frame's height.
        val height = animator.animatedValue as Int
        val layoutParams = layoutParams
        layoutParams.height = height
        this.layoutParams = layoutParams
    }

    private fun View.hideView() {
        visibility = View.GONE
    }


    /**
     * Wraps a lambda as a four-method AnimatorListener that runs it only from onAnimationEnd.
     */
    private fun animationEndAction(action: () -> Unit): Animator.AnimatorListener {
        return object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                action()
            }

            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        }
    }
}
