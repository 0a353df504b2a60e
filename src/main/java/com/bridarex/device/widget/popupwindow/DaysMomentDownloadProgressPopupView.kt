/*
 * The owner creates the popup with a listener and calls setProgress as items report. setProgress
 * keeps copies of the failed and already-saved lists, so later changes to the caller's lists do
 * not reach a retry. Both buttons close the popup first. Cancel then calls onCancel, and retry
 * passes the copied lists to onRetry.
 */
package com.bridarex.device.widget.popupwindow

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.bridarex.baselib.bean.DaysMomentDownloadBean
import com.bridarex.baselib.bean.LocalPhotoBean
import com.bridarex.device.R
import com.lxj.xpopup.core.CenterPopupView

/**
 * Progress of saving a batch of clips or pictures to the album: how many are saved of the batch,
 * how many failed once every item has reported, and a retry for the failed ones. It closes itself
 * when the whole batch is saved.
 */
class DaysMomentDownloadProgressPopupView(
    context: Context,
    private val listener: OnDownloadListener?
) : CenterPopupView(context) {

    interface OnDownloadListener {
        fun onCancel()

        fun onRetry(needFileList: List<@JvmSuppressWildcards DaysMomentDownloadBean>, downloadedFileList: List<LocalPhotoBean>)
    }

    private var failList: List<DaysMomentDownloadBean> = emptyList()
    private var localPhotoList: List<LocalPhotoBean> = emptyList()

    override fun getImplLayoutId(): Int = R.layout.popup_days_moment_download_progress

    override fun onCreate() {
        super.onCreate()
        findViewById<View>(R.id.tv_download_cancel).setOnClickListener {
            dismiss()
            listener?.onCancel()
        }
        findViewById<View>(R.id.tv_download_retry).setOnClickListener {
            dismiss()
            listener?.onRetry(failList, localPhotoList)
        }
    }

    fun setProgress(
        success: Int,
        total: Int,
        failCount: Int,
        failList: List<DaysMomentDownloadBean>?,
        localPhotoList: List<LocalPhotoBean>?
    ) {
        this.failList = failList?.toList() ?: emptyList()
        this.localPhotoList = localPhotoList?.toList() ?: emptyList()
        findViewById<TextView>(R.id.tv_download_title).text =
            resources.getString(R.string.download_progress_title, success, total)
        findViewById<ProgressBar>(R.id.pb_download).apply {
            // A total of 0 would give the bar a max of 0, so 1 is used instead, and success still
            // sets the progress.
            max = if (total > 0) total else 1
            progress = success
        }
        // With total 10, 7 saved and 3 failed, 7+3 >= 10, so the failed count and retry button
        // appear. With 7 saved and 2 failed the batch is still running, and both stay hidden.
        val finished = success + failCount >= total
        val failedView = findViewById<TextView>(R.id.tv_download_failed)
        failedView.visibility = if (finished && failCount > 0) View.VISIBLE else View.GONE
        failedView.text = resources.getString(R.string.download_progress_failed, failCount)
        findViewById<View>(R.id.tv_download_retry).visibility =
            if (finished && failCount > 0) View.VISIBLE else View.GONE
        // The popup closes only when every item was saved. A batch with any failure stays open for
        // retry or cancel, and an empty batch never closes here.
        if (total > 0 && success >= total) dismiss()
    }
}
