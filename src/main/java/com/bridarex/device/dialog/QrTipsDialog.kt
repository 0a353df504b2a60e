/*
 * Shows a modal notice about rebinding Wi-Fi whose confirm button stays disabled during a
 * countdown of about three seconds run on a coroutine. show builds a new Dialog whenever none is
 * on screen, styles the message with colored spans and a clickable customer-service link, and
 * starts the countdown, which updates the button on the main thread. The countdown field is shared
 * by show and the coroutine, and dismiss closes the dialog and drops the reference so the next
 * show starts fresh.
 */
package com.bridarex.device.dialog

import com.bridarex.baselib.util.ScreenUtils

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.device.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import service.CustomerServiceHelper

/**
 * 提示弹窗，等待三秒后才能点击确认
 */
class QrTipsDialog {

    private var dialog: Dialog? = null
    private var countdown = 3

    fun show(activity: Activity) {
        // Guards only against a dialog that is on screen; a dismissed or never-shown one is
        // replaced by a new instance.
        if (dialog != null && dialog!!.isShowing) return
        // Reset before building so a repeated show counts down from three again.
        countdown = 3
        dialog = Dialog(activity, R.style.BaseDialogFullStyle).apply {
            val view = LayoutInflater.from(activity).inflate(
                R.layout.dialog_qr_tips, FrameLayout(activity), false
            )
            setContentView(view)
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            // Building, the countdown and show() all sit inside this block, so a Dialog with no
            // window is never shown.
            window?.let { window ->
                val params = window.attributes
                window.setGravity(Gravity.CENTER)
                params.width = (ScreenUtils.getScreenWidth(activity) * 0.7).toInt()
                val blackColor = activity.resources.getColor(R.color.basis_black, null)
                val redColor = activity.resources.getColor(R.color.doorbell_red, null)
                val tvServiceColor = activity.resources.getColor(R.color.basis_connected_blue, null)
                val tvSure1Str = activity.resources.getString(R.string.rebind_wifi_all_know)
                val tvSure2Str = activity.resources.getString(R.string.rebind_wifi_all_know)
                // Density 0 asks for the drawable at the current configuration's density; it
                // becomes the button background only after the countdown.
                val btSureBgDrawable = activity.resources.getDrawableForDensity(R.drawable.dialog_bg_permission_confirm, 0, null)

                val tvContent = view.findViewById<TextView>(R.id.dialogContentTv)
                val tvSure = view.findViewById<TextView>(R.id.dialogSureTv)
                // Disabled up front; only the countdown's final step enables it.
                tvSure.isEnabled = false
                window.attributes = params

                SpanUtils.with(tvContent)
                    .append(activity.resources.getString(R.string.rebind_wifi)).setForegroundColor(blackColor)
                    .append(activity.resources.getString(R.string.rebind_wifi_account)).setForegroundColor(redColor)
                    .append(activity.resources.getString(R.string.rebind_wifi_clear)).setForegroundColor(blackColor)
                    .append(activity.resources.getString(R.string.contact_customer_service)).setClickSpan(tvServiceColor, true) {
                        CustomerServiceHelper.getInstance(activity).open()
                    }.create()
                // The qualified call reaches this class's dismiss, which also clears the
                // reference; a bare dismiss() inside apply would be the Dialog's own.
                tvSure.setOnClickListener { this@QrTipsDialog.dismiss() }

                // 倒计时结束前确认按钮不可点击，界面更新切回主线程
                GlobalScope.launch(Dispatchers.IO) {
                    // Trace from 3: the button reads "(3s)", then "(2s)", then "(1s)", a second
                    // apart, and after the third delay countdown is 0 and the loop ends.
                    while (countdown > 0) {
                        launch(Dispatchers.Main) {
                            tvSure.text = "$tvSure1Str(${countdown}s)"
                        }
                        delay(1000L)
                        countdown--
                    }
                    // Swaps in the enabled background and plain label and enables the button, on
                    // the main thread.
                    launch(Dispatchers.Main) {
                        tvSure.background = btSureBgDrawable
                        tvSure.text = tvSure2Str
                        tvSure.isEnabled = true
                    }
                }

                // Inside apply this is Dialog.show(), skipped when the activity is finishing or
                // destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) show()
                // Dismissal by any route runs dismiss() below; by then the dialog is gone or no
                // longer showing, so that call only clears the reference.
                setOnDismissListener { this@QrTipsDialog.dismiss() }
            }
        }
    }

    /**
     * Can run more than once: a null or hidden dialog skips the dismiss and cancel calls, and the
     * reference is cleared every time.
     */
    fun dismiss() {
        dialog?.let {
            if (it.isShowing) {
                it.dismiss()
                it.cancel()
            }
        }
        dialog = null
    }
}
