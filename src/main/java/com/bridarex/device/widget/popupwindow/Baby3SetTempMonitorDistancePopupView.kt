/*
 * Shows a bottom sheet with a seek bar preset to initialProgress and a confirm button. Tapping
 * confirm closes the sheet and then passes the bar's current progress to the optional callback.
 */
package com.bridarex.device.widget.popupwindow

import android.content.Context
import android.view.View
import android.widget.TextView
import callback.ResultCallback
import com.lxj.xpopup.core.BottomPopupView
import com.bridarex.device.R
import com.warkiz.widget.IndicatorSeekBar

class Baby3SetTempMonitorDistancePopupView : BottomPopupView {

    constructor(context: Context) : super(context)
    constructor(context: Context, initialProgress: Int, resultCallback: ResultCallback?): this(context) {
        this.initialProgress = initialProgress
        this.resultCallback = resultCallback
    }

    /**
     * Read once, when onCreate() runs. Setting it later does not move the seek bar.
     */
    var initialProgress: Int = 0
    var resultCallback: ResultCallback? = null


    /**
     * implement this method to override the layout resource id
     */
    override fun getImplLayoutId(): Int {
        return R.layout.popup_baby3_set_temp_monitor_distance
    }

    override fun onCreate() {
        super.onCreate()
        val tv_confirm = findViewById<TextView>(R.id.tv_confirm)
        val indicatorSeekBar = findViewById<IndicatorSeekBar>(R.id.indicatorSeekBar)
        // IndicatorSeekBar takes a Float, so the stored Int is widened here.
        indicatorSeekBar.setProgress(initialProgress.toFloat());
        tv_confirm.setOnClickListener { _: View? ->
            dismiss()
            // Progress is read at tap time, so the callback gets where the user left the bar. If
            // the bar was never moved, it gets the value set from initialProgress.
            resultCallback?.onResult(indicatorSeekBar.progress)
        }
    }
}
