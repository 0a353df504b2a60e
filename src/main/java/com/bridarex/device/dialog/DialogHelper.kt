/*
 * Builds two preconfigured dialogs and hands them back to the caller unshown: a bottom choice
 * sheet with up to two actions and a cancel row, and a list of Wi‑Fi scan results. Each method
 * inflates its layout into a new Dialog, sizes the window from the screen size, and wires clicks
 * to the caller's callbacks. The choice dialog leaves dismissal to its listener, except for the
 * cancel row. The Wi‑Fi dialog closes itself after any item tap. A single shared instance is
 * reached through the companion's lazily created `instance`.
 */
package com.bridarex.device.dialog

import com.bridarex.baselib.util.ScreenUtils

import android.app.Dialog
import android.content.Context
import android.net.wifi.ScanResult
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import com.bridarex.device.R
import listener.DialogActionListener

/**
 * Helper for creating dialogs
 */
class DialogHelper {

    /**
     * Create simple choice dialog
     */
    fun createChoiceDialog(
        mContext: Context,
        text1: String,
        text2: String,
        color1: Int,
        color2: Int,
        listener: DialogActionListener?
    ): Dialog {
        val dlg = Dialog(mContext, R.style.no_title)
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_choice_avator, FrameLayout(mContext), false)
        dlg.setContentView(view)
        dlg.setCanceledOnTouchOutside(true)
        // `!!` throws if the dialog has no window, so the sizing below assumes a window exists.
        val window = dlg.window!!
        val lp = window.attributes
        window.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
        val screenWidth = ScreenUtils.getScreenWidth(mContext)
        // For a screen width of 1080 this gives 972. The value only takes effect when `lp` is
        // assigned back to the window further down.
        lp.width = (screenWidth * 0.90).toInt()
        
        val button1 = view.findViewById<TextView>(R.id.camera)
        val button2 = view.findViewById<TextView>(R.id.photo_album)
        val button3 = view.findViewById<TextView>(R.id.cancel)
        
        // An empty label hides its row entirely. The matching colour is still applied to the
        // hidden view.
        if (text1.isNotEmpty()) {
            button1.visibility = View.VISIBLE
            button1.text = text1
        } else {
            button1.visibility = View.GONE
        }
        if (text2.isNotEmpty()) {
            button2.visibility = View.VISIBLE
            button2.text = text2
        } else {
            button2.visibility = View.GONE
        }
        
        button1.setTextColor(color1)
        button2.setTextColor(color2)
        // Writing the attributes back is what applies the width change made to `lp` above.
        window.attributes = lp
        
        // The first two rows hand the dialog to the listener and do not close it themselves. With
        // a null listener they do nothing. Only the cancel row dismisses directly.
        button1.setOnClickListener { listener?.onFirstClick(dlg) }
        button2.setOnClickListener { listener?.onSecondClick(dlg) }
        button3.setOnClickListener { dlg.dismiss() }
        
        return dlg
    }

    /**
     * Create WiFi list dialog
     */
    fun createWifiListDialog(
        context: Context,
        wifiList: List<ScanResult>,
        connectedSsid: String?,
        onItemClick: (String) -> Unit
    ): Dialog {
        val dlg = Dialog(context, R.style.no_title)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_wifi, FrameLayout(context), false)
        
        val listView = view.findViewById<ListView>(R.id.listView)
        val adapter = com.bridarex.device.adapter.WifiAdapter(context, wifiList, connectedSsid)
        listView.adapter = adapter
        
        // Positions outside `wifiList` skip the callback, but any tap still closes the dialog.
        listView.setOnItemClickListener { _, _, position, _ ->
            if (position < wifiList.size) {
                onItemClick(wifiList[position].SSID)
            }
            dlg.dismiss()
        }
        
        val viewTreeObserver = view.viewTreeObserver
        val dialogWidth = (ScreenUtils.getScreenWidth(context) * 0.8).toInt()
        // On a 1080×2000 screen the dialog is capped at 864 wide and 1600 tall.
        val dialogHeight = (ScreenUtils.getScreenHeight(context) * 0.8).toInt()
        
        // Once laid out, cap the dialog height at the list height or 80% of the screen
        viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself first so the resize runs once. It re-reads the
                // observer from the view, because the one captured before the view joined a window
                // may no longer be the live one.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val listViewHeight = listView.height
                // For example, a list measured at 900 on a 2000-tall screen keeps 900, while a
                // list measured at 1900 is cut to 1600.
                val finalHeight = minOf(listViewHeight, dialogHeight)
                dlg.window?.let { dlgWindow ->
                    val lp = dlgWindow.attributes
                    lp.width = dialogWidth
                    lp.height = finalHeight
                    dlgWindow.attributes = lp
                }
            }
        })
        
        // The content view is attached after the listener is registered. The resize therefore
        // happens on the first layout pass once the caller shows the dialog.
        dlg.setContentView(view)
        dlg.setCanceledOnTouchOutside(true)
        return dlg
    }

    companion object {
        /**
         * Default `lazy` synchronizes the first access, so every caller shares one DialogHelper.
         */
        private val instanceLazy: Lazy<DialogHelper> = lazy { DialogHelper() }

        @JvmStatic
        val instance: DialogHelper
            get() = instanceLazy.value
    }
}
