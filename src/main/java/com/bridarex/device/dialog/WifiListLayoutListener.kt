/*
 * Resizes the Wi-Fi list dialog once after layout, using a fixed width and the list's height
 * capped at a limit.
 */
package com.bridarex.device.dialog

import android.app.Dialog
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ListView

/**
 * 弹窗布局监听器
 */
class WifiListLayoutListener(
    val view: View,
    val listView: ListView,
    val windowHeight: Int,
    val wifiDialog: Dialog,
    val windowWidth: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)

        // For example, a 1500 px list under a 1200 px cap gets 1200.
        val height = listView.height.coerceAtMost(windowHeight)

        val window = wifiDialog.window ?: return
        val lp = window.attributes
        lp.width = windowWidth
        lp.height = height
        window.attributes = lp
    }
}
