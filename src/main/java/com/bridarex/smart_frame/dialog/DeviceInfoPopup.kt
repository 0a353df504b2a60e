/*
 * Shows a small transparent popup near the top end of the screen with a device's last upload time,
 * battery state and Wi-Fi signal. show formats DeviceDataInfo and the uploadTime millis into text
 * views, then places the popup below the anchor view. It dismisses on outside touch and reports
 * nothing back.
 */
package com.bridarex.smart_frame.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.data.DeviceDataInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DeviceInfoPopup {
    fun show(
        activity: AppCompatActivity,
        targetView: View,
        data: DeviceDataInfo,
        uploadTime: Long
    ) {

        val contentView = activity.layoutInflater
            .inflate(R.layout.smart_frame_view_device_info, FrameLayout(activity), false)

        val popupWindow = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )

        // 设置样式
        // 点击外部空白处可关闭窗口
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popupWindow.isOutsideTouchable = true
        popupWindow.elevation = 10f

        val updateTimeView = contentView.findViewById<AppCompatTextView>(R.id.updateTimeView)
        // Zero means no upload time is known and leaves the field blank. Any other value is read
        // as epoch millis in the default time zone and locale.
        if(uploadTime == 0L) {
            updateTimeView.text = ""
        } else {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = uploadTime
            val sdf = SimpleDateFormat("yy/MM/dd HH:mm", Locale.getDefault())
            updateTimeView.text = sdf.format(calendar.time)
        }
        val batteryView = contentView.findViewById<AppCompatTextView>(R.id.batteryView)
        val sb = StringBuilder()
        // charging is a string code: "1" shows the charging text and "2" shows 100%. Anything
        // else, including null, shows battery, with a null battery shown as 0%.
        if (data.charging  == "1") {
            sb.append("充电中")
        } else if (data.charging == "2") {
            sb.append("100%")
        } else {
            sb.append("${data.battery ?: "0"}%")
        }
        batteryView.text = sb.toString()
        val signalView = contentView.findViewById<AppCompatTextView>(R.id.signalView)
        // Only the part before the first underscore is shown, so "80_3" gives 80%. A value without
        // an underscore is shown whole, and null gives 0%.
        val signalStrength = data.wifi_signal?.substringBefore("_") ?: "0"
        signalView.text = "$signalStrength%"

        val loc = IntArray(2)
        targetView.getLocationOnScreen(loc)

        // With END gravity the 17dp x offset is measured inward from the end edge, and the popup's
        // top sits 16dp below the anchor's vertical centre.
        popupWindow.showAtLocation(targetView,   Gravity.TOP or Gravity.END,
            ScreenUtils.dpToPx(activity, 17f),
            loc[1] + targetView.height / 2 + ScreenUtils.dpToPx(activity, 16f)
        )

    }
}
