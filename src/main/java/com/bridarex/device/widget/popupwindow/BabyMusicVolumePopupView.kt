/*
 * Shows a partial-shadow popup holding a vertical seek bar with a maximum of 100, which starts at
 * the volume given to the constructor. In onCreate the popup makes itself the bar's slide
 * listener, and each progress change goes straight to the caller's ResultCallback; the start and
 * end of a touch are ignored.
 */
package com.bridarex.device.widget.popupwindow

import android.content.Context
import android.widget.TextView
import callback.ResultCallback
import com.lxj.xpopup.impl.PartShadowPopupView
import com.bridarex.baselib.widget.VerticalSeekBar
import com.bridarex.device.R
import org.greenrobot.eventbus.EventBus

/**
 * 宝宝窝歌曲音量设置
 */
class BabyMusicVolumePopupView : PartShadowPopupView, VerticalSeekBar.SlideChangeListener {
    private val context: Context
    /**
     * Read once in onCreate to place the bar; sliding does not update it.
     */
    var progress = 0 //当前音量
    var callback: ResultCallback? = null
    private var volumeTextView: TextView? = null

    /**
     * @param context
     * @param progress 当前音量
     */
    constructor(context: Context) : this(context, 0, null)
    constructor(
        context: Context,
        progress: Int, callback: ResultCallback?
    ) : super(context) {
        this.context = context
        this.progress = progress
        this.callback = callback
    }

    override fun onCreate() {
        super.onCreate()
        val volumeSeekBar = findViewById<VerticalSeekBar>(R.id.volumeSeekBar)
        volumeTextView = findViewById(R.id.tv_volume_current)
        volumeSeekBar.setProgress(progress)
        volumeSeekBar.setThumbSizePx(60, 60)
        volumeSeekBar.setMaxProgress(100)
        volumeSeekBar.setOrientation(0)
        volumeSeekBar.setSelectColor(getColor(R.color.volume_color))
        volumeSeekBar.setUnSelectColor(getColor(R.color.doorbell_dialog_bottom_color))
        volumeSeekBar.setOnSlideChangeListener(this)
    }

    override fun onDismiss() {
        EventBus.getDefault().unregister(this)
        super.onDismiss()
    }

    /**
     * Uses the Resources.getColor overload with a theme argument, passing null, which needs API 23
     * or later.
     */
    private fun getColor(id: Int): Int {
        return context.resources.getColor(id, null)
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_baby_music_volume
    }

    override fun onStartTrackingTouch(verticalSlideBar: VerticalSeekBar, progress: Int) {}
    /**
     * Fires on every change while the bar is dragged, so one drag can call the callback many
     * times; with no callback set, changes are dropped.
     */
    override fun onProgressChanged(verticalSlideBar: VerticalSeekBar, progress: Int) {
        if (callback != null) {
            callback!!.onResult(progress)
        }
    }

    override fun onStopTrackingTouch(verticalSlideBar: VerticalSeekBar, progress: Int) {}
}
