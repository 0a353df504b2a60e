/*
 * Shows a baby sleep record card with the user's name and avatar, day count, sleep times, cry and
 * motion counts, and a background chosen by type. newInstance stores the values in the arguments
 * and the listener in a companion field. onCreateDialog reads them back, fills the views and
 * forwards the cancel and share taps. onStart makes the window transparent, centred and 90% of the
 * screen width, and onDestroy clears the shared listener.
 */
package com.bridarex.device.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.blankj.utilcode.util.ScreenUtils
import com.bridarex.baselib.util.GlideImageLoader
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CircleImageView
import com.bridarex.device.R

/**
 * Must be created through newInstance for the arguments and listener to be present; with no
 * arguments it shows the field defaults.
 */
class SleepRecordDialog : DialogFragment() {
    /**
     * These fields are filled from the arguments in onCreateDialog and only used to fill the
     * views.
     */
    private var days = ""
    private var totalSleep: String? = null
    private var maxSleep: String? = null
    private var cryCount = 0
    private var motionCount = 0
    private var sleepType = 0// 宝宝睡眠记录的第几个背景图

    interface SleepRecordListener {
        fun onCancel(dialog: DialogFragment)
        fun onShare(view: View, dialog: DialogFragment)
    }

    /**
     * When a listener exists, only its onCancel runs here, because the Unit it returns is non-null
     * and dismiss is skipped, so closing the dialog is left to the listener.
     */
    fun onCancelClick(view: View) {
        // A dialog recreated after its listener was cleared still closes.
        sleepRecordListener?.onCancel(this) ?: dismiss()
    }

    /**
     * Passes the record CardView to the listener rather than the tapped button, and throws if the
     * card view is null.
     */
    fun onShareClick(view: CardView?, view1: View) {
        sleepRecordListener?.onShare(view!!, this)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Bundle.getString returns the default "" both for a missing key and for a key stored with
        // a null value.
        val bundle = arguments
        if (bundle != null) {
            days = bundle.getString("day", "")
            totalSleep = bundle.getString("total", "")
            maxSleep = bundle.getString("max", "")
            cryCount = bundle.getInt("cry", 0)
            motionCount = bundle.getInt("motion", 0)
            sleepType = bundle.getInt("type", 0)
        }
        val builder = AlertDialog.Builder( activity)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_fragment_baby_sleep_record, null)
        builder.setView(view)
        val name = view.findViewById<TextView>(R.id.sleepRecordName)
        val tvDays = view.findViewById<TextView>(R.id.sleepRecordDays)
        val tvTotalSleep = view.findViewById<TextView>(R.id.sleepRecordTotalTv)
        val tvMaxSleep = view.findViewById<TextView>(R.id.sleepRecordMaxTv)
        val tvCryCount = view.findViewById<TextView>(R.id.sleepRecordCryTv)
        val tvMotionCount = view.findViewById<TextView>(R.id.sleepRecordmotionTv)
        val tvSaveOrShare = view.findViewById<TextView>(R.id.saveOrShare)
        val ivHead = view.findViewById<CircleImageView>(R.id.sleepRecordHead)
        val ivCancel = view.findViewById<ImageView>(R.id.babySleepCancel)
        val cardView = view.findViewById<CardView>(R.id.cardView)
        val contentIv = view.findViewById<ImageView>(R.id.contentIv)
        tvTotalSleep.text = totalSleep
        tvMaxSleep.text = maxSleep
        // Appends "次" to the count, e.g. 3 becomes "3次".
        tvCryCount.text = "$cryCount" + "次"
        tvMotionCount.text = "$motionCount" + "次"
        val headImg = SpUtils.getString( activity, "HEAD")
        //加载头像
        OssUtils.getPresignedUrl(headImg).let { url -> loadHeadImage(ivHead, url) }
        val userName = SpUtils.getString( activity, "USERNAME")
        name.text = userName
        val days1 = resources.getString(R.string.accompany_days)
        // Inserts the day string into the accompany_days format resource.
        val dayStr = String.format(days1, days)
        tvDays.text = dayStr
        //获取到宝宝在哪个天使背景
        when (sleepType) {
            1 -> contentIv.setImageResource(R.drawable.baby_sleep_record_angel_bg)
            2 -> contentIv.setImageResource(R.drawable.baby_sleep_record_super_bg)
            3 -> contentIv.setImageResource(R.drawable.baby_sleep_record_sport_bg)
            else -> contentIv.setImageResource(R.drawable.baby_sleep_record_voice_bg)
        }
        ivCancel.setOnClickListener { onCancelClick(it) }
        tvSaveOrShare.setOnClickListener { onShareClick(cardView, it) }
        return builder.show()
    }

    private fun loadHeadImage(iv: CircleImageView?, url: String) {
        GlideImageLoader.loadImage(
            activity,
            url,
            R.drawable.default_head,
            iv
        )
    }

    /**
     * Shows the dialog under a fixed tag; any exception thrown by show is caught and discarded, so
     * the dialog may not appear.
     */
    fun  show3(fm:FragmentManager)
    {
        try {
            show(fm, "BabySleepRecordNoticeDialogFragment")
        } catch (e: Exception) {
            val msg = "show SleepRecordNoticeDialog error:$e"
        }

    }

    /**
     * 设置窗口透明背景、居中及宽度
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val dm =  DisplayMetrics()
                val activity = activity
                // The window size is set only while the fragment is attached to an activity.
                if (activity != null) {
                    activity.windowManager.defaultDisplay.getMetrics(dm)
                    val lp = window.attributes
                    lp.gravity = Gravity.CENTER
                    // The width is 90% of the value from ScreenUtils.getScreenWidth(), truncated to an int. The height
                    // wraps the content.
                    val margin = (ScreenUtils.getScreenWidth() * 0.9).toInt()
                    lp.width = margin
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    window.attributes = lp
                }
            }
        }
    }

    /**
     * The listener is shared, so destroying any instance also clears a listener stored by a later
     * newInstance call.
     */
    override fun onDestroy() {
        super.onDestroy()
        sleepRecordListener = null
    }

    companion object {
        /**
         * Stored statically, so one listener is shared by every SleepRecordDialog, and each
         * newInstance call replaces it. It is not kept in the arguments and is cleared when the
         * dialog is destroyed.
         */
        private var sleepRecordListener: SleepRecordListener? = null

        //创建实例并保存监听
        fun newInstance(
            day: String?, total: String?, max: String?, cry: Int, motion: Int,  type: Int,
            sleepRecordListener: SleepRecordListener?
        ): SleepRecordDialog {
            val arg = Bundle()
            val fragment = SleepRecordDialog()
            // Null day, total or max values are stored as given and read back as "" in
            // onCreateDialog.
            arg.putString("day", day)
            arg.putString("total", total)
            arg.putString("max", max)
            arg.putInt("cry", cry)
            arg.putInt("motion", motion)
            arg.putInt("type", type)
            fragment.arguments = arg
            // Assigns the companion field, replacing whatever listener an earlier instance stored.
            this.sleepRecordListener = sleepRecordListener
            return fragment
        }
    }
}
