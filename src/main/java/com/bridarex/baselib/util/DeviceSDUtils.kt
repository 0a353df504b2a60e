/*
 * Shows SD card dialogs for a device and keeps a per-IMEI flag in MMKV that records whether the SD
 * exception prompt has been answered. showSdExceptionDialog checks that flag first and shows
 * nothing once it is set. Both of its buttons set the flag. The format button runs the caller's
 * callback. The later button posts a reset event through notifySDFormat, which shows a loader and,
 * on success, returns to the main screen after two seconds. createSdStatusDialog is a simpler
 * bottom dialog with a tip and a close button, and it ignores the flag.
 */
package com.bridarex.baselib.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.config.ServerConfig
import app.dialog.LoadingManager
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baselib.R
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.tencent.mmkv.MMKV
import java.io.IOException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call

object DeviceSDUtils {
    /**
     * 已经显示sd卡失败的imei
     */
    private const val DEV_SD_STATE = "DEV_SD_STATE_"

    fun saveSdState(imei: String?) {
        // A null or empty IMEI writes nothing, so such a device is never marked and the exception
        // dialog can reappear every time.
        if (imei.isNullOrEmpty()) return
        MMKV.defaultMMKV().encode("${DEV_SD_STATE}${imei}", true)
    }

    fun clearSdState(imei: String?) {
        if (imei.isNullOrEmpty()) return
        // This stores false rather than removing the key, which isSdStateSaved treats the same as
        // a missing key.
        MMKV.defaultMMKV().encode("${DEV_SD_STATE}${imei}", false)
    }

    fun isSdStateSaved(imei: String?): Boolean {
        if (imei.isNullOrEmpty()) return false
        return MMKV.defaultMMKV().decodeBool("$DEV_SD_STATE$imei", false)
    }

    @JvmStatic
    fun createSdStatusDialog(
        context: Context,
        isNoSdCard: Boolean
    ): Dialog? {
        val dialog = Dialog(context, R.style.BaseDialogFullNoBgStyle)
        val view = LayoutInflater.from(context).inflate(
            R.layout.dialog_sd_status, FrameLayout(context), false
        )
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        // Without a window the method returns null and the dialog it built is never shown.
        val dialogWindow = dialog.window ?: return null
        val lp = dialogWindow.attributes
        dialogWindow.setGravity(Gravity.BOTTOM)
        // The width is 85% of the screen, so a 1080 px screen gives 918 px, applied once
        // setAttributes runs below.
        lp.width = (ScreenUtils.getScreenWidth(context) * 0.85).toInt()

        val exceptionTipsView = view.findViewById<TextView>(R.id.exceptionView)
        // The flag picks the text: true shows the no-card tip and false shows the card-exception
        // tip.
        exceptionTipsView.text = context.resources.getString(
            if (isNoSdCard) R.string.sd_none_tips
            else R.string.sd_exception_tips
        )
        val cancelView = view.findViewById<AppCompatImageView>(R.id.cancel)
        dialogWindow.setAttributes(lp)
        cancelView.setOnClickListener { v -> dismissDialog(dialog, v) }
        dialog.show()
        return dialog
    }

    private fun dismissDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * 显示SD卡异常弹窗
     * 
     * @param activity Activity
     * @param imei 设备IMEI
     * @param onFormat 格式化回调，由调用者提供格式化逻辑
     */
    fun showSdExceptionDialog(activity: Activity?, imei: String?, onFormat: () -> Unit): Dialog? {
        activity ?: return null
        // Once either button has been tapped for this IMEI, the dialog stays hidden until
        // clearSdState resets the flag.
        if (isSdStateSaved(imei)) return null
        val dialog = Dialog(activity, R.style.BaseDialogFullStyle)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_sd_exception, FrameLayout(activity), false)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        val dialogWindow = dialog.window ?: return null
        val lp = dialogWindow.attributes
        dialogWindow.setGravity(Gravity.CENTER)
        lp.width = (ScreenUtils.getScreenWidth(activity) * 0.85).toInt()

        val exceptionTipsView = view.findViewById<AppCompatTextView>(R.id.exceptionTipsView)
        
        // Builds one text from three resource strings coloured black, red, black, with the middle
        // part highlighted.
        SpanUtils.with(exceptionTipsView)
            .append(activity.resources.getString(R.string.sd_exception_operation1)).setForegroundColor(
                ColorUtils.getColor(R.color.basis_black)
            )
            .append(activity.resources.getString(R.string.sd_exception_operation2)).setForegroundColor(
                ColorUtils.getColor(R.color.pic_delete_red)
            )
            .append(activity.resources.getString(R.string.sd_exception_operation3)).setForegroundColor(
                ColorUtils.getColor(R.color.basis_black)
            )
            .create()
            
        val formatCardView = view.findViewById<View>(R.id.formatCardView)
        val laterCardView = view.findViewById<View>(R.id.laterCardView)

        dialogWindow.setAttributes(lp)
        formatCardView.setOnClickListener { v ->
            handleFormatClick(onFormat, imei, dialog, v)
        }
        laterCardView.setOnClickListener { v ->
            handleLaterClick(imei, activity, dialog, v)
        }
        dialog.show()
        return dialog
    }

    private fun handleFormatClick(
        onFormat: () -> Unit,
        imei: String?,
        dialog: Dialog,
        view: View
    ) {
        // The callback runs before the flag is saved and the dialog is dismissed, so if onFormat
        // throws, neither of those steps happens.
        onFormat()
        saveSdState(imei)
        dialog.dismiss()
    }

    private fun handleLaterClick(
        imei: String?,
        activity: Activity?,
        dialog: Dialog,
        view: View
    ) {
        // Choosing later also sets the flag, so this IMEI will not be prompted again.
        saveSdState(imei)
        notifySDFormat(activity, imei)
        dialog.dismiss()
    }

    fun notifySDFormat(activity: Activity?, imei: String?) {
        // An empty IMEI returns before the loader is shown, so no request is sent and nothing
        // needs hiding.
        if (imei.isNullOrEmpty()) return
        LoadingManager.builder().show(activity)
        val pathUrl = ServerConfig.getServerPath("event/app/baby/resetEvent", 0)
        val json = DeviceRequestParams.signDevice(imei)
        OkHttp3Utils.getInstance().postAsync(
            pathUrl,
            UrlParamUtil.toDataMap(json),
            object : JsonCallback<BaseBean?>() {
                override fun onSuccess(deleteBean: BaseBean?) {
                    // The loader is hidden on both the success and error paths so it never stays
                    // on screen after the request ends.
                    LoadingManager.builder().hide("")
                    // 等待2秒后回到主页
                    MainScope().launch(Dispatchers.Main) {
                        delay(2.toDuration(DurationUnit.SECONDS))
                        ARouter.getInstance().build("/app/MainActivity").navigation()
                    }
                }

                override fun onError(call: Call, e: IOException) {
                    // On a network error only the loader is hidden, with no navigation, and the
                    // flag saved earlier stays set.
                    LoadingManager.builder().hide("")
                }
            }
        )
    }
}
