/*
 * Shows the progress of a batch of cloud upload records kept by UploadUtils. On start it shows the
 * first record's date, time and thumbnail. It then observes the record list and updates a counter
 * and progress bar until every record is settled. At that point finishIfAllUploaded either closes
 * the screen or switches to a retry state. Tapping the status text restarts the upload, and
 * long-pressing the card offers to stop it; the view fields are nullable and reached through safe
 * calls.
 */
package com.bridarex.cloud.activity

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cloud.R
import com.bridarex.cloud.database.UploadUtils
import com.bridarex.cloud.manager.OssFileUtils

import listener.DialogActionListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CloudUploadActivity : BaseActivity2() {

    private var thumbnailView: AppCompatImageView? = null
    private var dateView: AppCompatTextView? = null
    private var timeView: AppCompatTextView? = null
    private var indexView: AppCompatTextView? = null
    private var uploadStatusView: AppCompatTextView? = null
    private var progressView: SeekBar? = null

    override fun getLayoutId(): Int = R.layout.cloud_activity_upload

    override fun onPostInit() {
        super.onPostInit()
        showFirstRecord()
        // Counts uploaded (2) and failed (-1) records on each emission. For example, 5 records
        // with 3 uploaded and 1 failed gives 4, not 5, so the screen shows "3/5" at 60%. An empty
        // or null list changes nothing.
        UploadUtils.observeAllRecords(this).observe(this) { records ->
            val total = records?.size ?: 0
            // status 2: uploaded, -1: failed
            var uploadedSize = 0
            records?.forEach {
                if (it.uploadStatus == 2) uploadedSize++
            }
            var failSize = 0
            records?.forEach {
                if (it.uploadStatus == -1) failSize++
            }
            // A batch counts as settled only when no record has any other status. Settled batches
            // go to finishIfAllUploaded, which decides between closing and showing retry.
            if (total > 0 && uploadedSize + failSize == total) {
                finishIfAllUploaded()
            } else if (total > 0) {
                updateProgress(uploadedSize, total)
            }
        }
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).navigationBarColor(R.color.color_F7).navigationBarDarkIcon(true).init()

    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            finish()
        }

        thumbnailView = findViewById(R.id.thumbnailView)
        val parentView = findViewById<RelativeLayout>(R.id.parent)
        dateView = findViewById(R.id.dateView)
        timeView = findViewById(R.id.timeView)
        indexView = findViewById(R.id.indexView)
        uploadStatusView = findViewById(R.id.uploadStatusView)
        progressView = findViewById(R.id.progressView)
        // The bar is only a display, so clicks, focus and touches are all blocked.
        progressView?.setClickable(false)
        progressView?.setFocusable(false)
        // the progress bar only displays progress and swallows touches
        progressView?.setOnTouchListener { _, _ ->
            true
        }

        // Retry resets the view to the uploading state before restarting the task, so the
        // observer's next emissions start from a bar at zero.
        uploadStatusView?.setOnClickListener {
            showUploading()
            UploadUtils.startUploadTask(this)
        }

        showUploading()

        // Confirming stops the task and then re-reads the records, so the screen closes or shows
        // retry depending on what was already uploaded. Returning true consumes the long click.
        parentView.setOnLongClickListener {
            CommonDialog.getOrCreate(this)
                .setContent(getString(R.string.cloud_delete_task_warning))
                .setCancelText(getString(R.string.Cancel))
                .setConfirmText(getString(R.string.confirm))
                .setListener(object : DialogActionListener {
                    override fun onCancel(dialog: Dialog?) {
                        dialog?.dismiss()
                    }

                    override fun onConfirm(dialog: Dialog?) {
                        dialog?.dismiss()
                        UploadUtils.stopUploadTask(this@CloudUploadActivity)
                        this@CloudUploadActivity.finishIfAllUploaded()
                    }
                }).show()
            true
        }
    }

    override fun isImmersiveEnabled(): Boolean = false

    private fun showFirstRecord() {
        val records = UploadUtils.getAllRecords(this)
        // With no records there is nothing to show, so the screen closes at once.
        if (records.isEmpty()) {
            finish()
            return
        }

        val record = records[0]

        // The pattern "yyyy/MM/dd HH:mm" holds exactly one space, so index 0 is the date and index
        // 1 is the hour and minute.
        val time = formatTime(record.updateTime).split(" ")
        dateView?.text = time[0]
        timeView?.text = time[1]

        // An empty secretName means the thumbnail is loaded by Glide directly. Otherwise
        // OssFileUtils.cacheImage supplies a path in a callback, and the Glide load for that path
        // is launched on the main dispatcher.
        if (record.secretName.isEmpty()) {
            GlideProvider.getRequestManager(this)?.load(record.thumbnail)?.into(thumbnailView!!)
        } else {
            OssFileUtils.cacheImage(
                record.userId,
                record.thumbnail,
                record.secretName,
                record.deviceId,
                record.date
            ) { path ->
                MainScope().launch(Dispatchers.Main) {
                    GlideProvider.getRequestManager(this@CloudUploadActivity)?.load(path)?.into(thumbnailView!!)
                }
            }
        }
    }

    /**
     * Re-reads the stored records rather than using the observer's list, so it also works after
     * stopUploadTask. The screen closes only when every record has status 2; any failed or other
     * status leaves it open in the retry state.
     */
    private fun finishIfAllUploaded() {
        val records = UploadUtils.getAllRecords(this)
        if (records.isEmpty()) {
            finish()
            return
        }
        val allDone = records.all { it.uploadStatus == 2 }
        if (allDone) {
            finish()
        } else {
            val uploadedSize = records.count { it.uploadStatus == 2 }
            updateProgress(uploadedSize, records.size)
            showUploadFailed()
        }
    }

    private fun updateProgress(uploadedSize: Int, total: Int) {
        indexView?.text = "$uploadedSize/$total"
        // Integer percent, truncated: 2 of 3 gives 200 / 3 = 66. Both callers pass a total above
        // zero, so the division is never by zero.
        progressView?.progress = uploadedSize * 100 / total
        // The retry button stays disabled while progress is being shown; only showUploadFailed
        // enables it.
        uploadStatusView?.isEnabled = false
    }

    private fun showUploadFailed() {
        uploadStatusView?.text = currentActivity.getString(R.string.cloud_upload_retry)
        uploadStatusView?.setTextColor(currentActivity.getColor(R.color.pic_delete_red))
        dateView?.setTextColor(currentActivity.getColor(R.color.pic_delete_red))
        // The failed state swaps in a separate seekbar drawable, and showUploading swaps back to
        // the normal one.
        progressView?.progressDrawable = loadDrawable(R.drawable.cloud_upload_failed_seekbar)
        uploadStatusView?.isEnabled = true
    }

    private fun showUploading() {
        uploadStatusView?.text = currentActivity.getString(R.string.cloud_upload_ing)
        uploadStatusView?.setTextColor(currentActivity.getColor(R.color.growth_tips_color))
        dateView?.setTextColor(currentActivity.getColor(R.color.basis_black))
        progressView?.progressDrawable = loadDrawable(R.drawable.cloud_upload_seekbar)
        // Progress is reset here because the observer reports nothing until the record list
        // changes.
        progressView?.progress = 0
        uploadStatusView?.isEnabled = false
    }

    private fun loadDrawable(resId: Int): Drawable? {
        return currentActivity.resources.getDrawableForDensity(resId, 0, null)
    }

    private fun formatTime(time: Long): String {
        // Uses the device's default locale, and a new formatter is built on every call.
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
        return format.format(Date(time))
    }

    companion object
}
