/*
 * Shows a transparent popup with settings and preview entries near the top end of the screen,
 * placed vertically from an anchor view. Each entry runs its callback first and then dismisses;
 * outside touches dismiss without calling either.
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

object SettingPopup {

    fun show(activity: AppCompatActivity, targetView: View, onSetting:()->Unit, onPreview:()->Unit) {

        val contentView = activity.layoutInflater
            .inflate(R.layout.smart_frame_view_setting, FrameLayout(activity), false)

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

        contentView.findViewById<AppCompatTextView>(R.id.settingView).setOnClickListener {
            onSetting.invoke()
            popupWindow.dismiss()
        }

        contentView.findViewById<AppCompatTextView>(R.id.previewView).setOnClickListener {
            onPreview.invoke()
            popupWindow.dismiss()
        }

        val loc = IntArray(2)
        targetView.getLocationOnScreen(loc)

        // Placement matches DeviceInfoPopup: 17dp in from the end edge, with the top 16dp below
        // the anchor's vertical centre taken from getLocationOnScreen.
        popupWindow.showAtLocation(targetView,   Gravity.TOP or Gravity.END,
            ScreenUtils.dpToPx(activity, 17f),
            loc[1] + targetView.height / 2 + ScreenUtils.dpToPx(activity, 16f)
        )

    }
}
