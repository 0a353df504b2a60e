/*
 * Drives an upload status panel inside a given RelativeLayout, made of a display-only progress
 * bar, a percentage label, a status line and a looping PAG animation. init must run first, since
 * it binds the views and sets the lateinit activity that the other methods read for strings and
 * colors. A run goes showLoading, then repeated setProgress calls, and ends in either
 * showUploadResult, which leaves the panel up with a failure count, or complete, which hides it
 * after one second. The loading flag and hideJob are the state shared across these calls, letting
 * a new run cancel a pending hide.
 */
package com.bridarex.cloud.manager

import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.cloud.R
import com.bridarex.cloud.activity.CloudUploadActivity
import com.bridarex.cloud.database.UploadUtils
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.libpag.PAGFile
import org.libpag.PAGImageView

class LoadViewUtils {
    var progressBar: SeekBar? = null
    private var rootLayout: RelativeLayout? = null
    private var progressTips: AppCompatTextView? = null
    private var uploadingTips: TextView? = null
    private var uploadingView: PAGImageView? = null
    lateinit var activity: BaseActivity2
    var loading = false
    /**
     * Holds at most one pending delayed hide; complete and showLoading both cancel it, so an older
     * hide cannot blank the panel during a newer upload.
     */
    private var hideJob: Job? = null

    fun init(activity: BaseActivity2,rootView:RelativeLayout){
        this.activity = activity
        rootLayout = rootView
        // The panel starts hidden and appears only when showLoading or showUploadResult makes it
        // visible.
        rootLayout?.visibility = View.GONE
        progressBar = rootView.findViewById(R.id.uploadProgress)
        // The bar only shows progress; disabling it keeps the user from dragging the value.
        progressBar?.apply {
            isClickable = false
            isEnabled = false
            isFocusable = false
        }
        uploadingView = rootView.findViewById(R.id.uploadingView)
        progressTips = rootView.findViewById(R.id.uploadProgressTips)
        uploadingTips = rootView.findViewById(R.id.uploadingTips)
        uploadingView?.apply {
            // The animation is loaded from the app assets and started here, so it is already
            // running when the panel is first shown.
            val pagFile = PAGFile.Load(activity.assets, "uploading.pag")
            setPath(pagFile.path())
            setRepeatCount(-1) // 设置无限循环
            play()
        }
        uploadingTips?.apply {
            text = activity.getString(R.string.cloud_uploading)
        }
        // A tap anywhere on the panel opens CloudUploadActivity, whatever state the upload is in.
        rootView.setOnClickListener{
            ActivityNavigator.startActivity(activity, CloudUploadActivity::class.java, null)
        }
    }

    /**
     * Resets to 0% and shows the animation. loading stays true until showUploadResult or
     * complete.
     */
    fun showLoading(){
        setProgress(0)
        uploadingTips?.apply {
            text = activity.getString(R.string.cloud_uploading)
        }
        rootLayout?.visibility = View.VISIBLE
        uploadingView?.visibility = View.VISIBLE
        hideJob?.cancel()
        loading = true
    }

    /**
     * Writes one value to both bar and label, e.g. setProgress(42) puts the bar at 42 and the
     * label at "42%"; nothing clamps the value here.
     */
    fun setProgress(progress:Int){
        progressBar?.progress = progress
        progressTips?.text = "$progress%"
    }

    fun showUploadResult(failNum:Int,progress:Int){
        setProgress(progress)
        rootLayout?.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the animation's space in the layout while the result
        // text is shown.
        uploadingView?.visibility = View.INVISIBLE
        loading = false
        uploadingTips?.apply {
            // Builds two styled runs, the finished message at 12dp in amber and then the failure
            // count at 10dp in red, e.g. failNum 3 appends "(3个文件上传失败)"; create() puts the
            // combined text into uploadingTips.
            val span = SpanUtils.with(this).append(activity.getString(R.string.cloud_upload_over)).setFontSize(ScreenUtils.dpToPx(activity,12f)).setForegroundColor(Color.parseColor("#FFA85D11"))
            span.append("(${failNum}个文件上传失败)").setForegroundColor(activity.getColor(R.color.pic_delete_red)).setFontSize(ScreenUtils.dpToPx(activity,10f))
            span.create()
        }
    }

    fun complete(){
        progressBar?.progress = 100
        progressTips?.text = "${100}%"
        uploadingTips?.text = activity.getString(R.string.cloud_uploaded)
        // The panel stays visible at 100% for one second before hiding. loading turns false at
        // once, so a new upload within that second calls showLoading, which cancels the hide.
        loading = false
        hideJob?.cancel()
        hideJob = MainScope().launch(Dispatchers.Main){
            val duration = 1.toDuration(DurationUnit.SECONDS)
            delay(duration)
            rootLayout?.visibility = View.GONE
        }
        // Records are cleared right away, not after the one-second delay that hides the panel.
        UploadUtils.clearAllRecords(activity)
    }
}
