package com.bridarex.device.widget.popupwindow

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.bridarex.device.R
import com.lxj.xpopup.core.CenterPopupView

/**
 * Progress of saving one event clip from the camera: frames saved of the clip, with a cancel that
 * stops the download. It closes itself when the last frame is saved.
 */
class DeviceVideoDownloadProgressPopupView(
    context: Context,
    private val onCancel: Runnable?
) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.popup_days_moment_download_progress

    override fun onCreate() {
        super.onCreate()
        findViewById<View>(R.id.tv_download_retry).visibility = View.GONE
        findViewById<View>(R.id.tv_download_failed).visibility = View.GONE
        findViewById<View>(R.id.tv_download_cancel).setOnClickListener {
            dismiss()
            onCancel?.run()
        }
    }

    fun setProgress(current: Int, total: Int) {
        findViewById<TextView>(R.id.tv_download_title).text =
            resources.getString(R.string.download_progress_title, current, total)
        findViewById<ProgressBar>(R.id.pb_download).apply {
            max = if (total > 0) total else 1
            progress = current
        }
        if (total > 0 && current >= total) dismiss()
    }
}
