/*
 * Opens a product link in the Taobao app, in a browser, or through a bottom dialog that offers the
 * app store or the browser. openUrl is the entry point. Links without "taobao" or "tmall" go
 * straight to the browser. Matching links lead to showChoiceDialog when the app is missing.
 * Otherwise, links containing "?id=" open the app's detail screen and all others open in the
 * browser. The dialog's three buttons call private handlers that act and then dismiss it.
 * openTaobaoDetail falls back to the browser if launching the app's activity throws.
 */
package app.core

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.net.toUri

import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.cn.aiothd.R

import android.widget.TextView

/**
 * 淘宝链接打开封装
 */
object TaobaoLinkOpener {

    /**
     * Opens the store listing, then closes the choice dialog.
     */
    private fun onAppStoreClick(context: AppCompatActivity, dialog: Dialog, view: View) {
        openAppStoreDetail(context)
        dialog.dismiss()
    }

    private fun onBrowserClick(context: AppCompatActivity, url: String, dialog: Dialog, view: View) {
        openInBrowser(context, url.toUri())
        dialog.dismiss()
    }

    private fun onCancelClick(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Detection relies on getApplicationInfo throwing NameNotFoundException for an unknown
     * package; any other exception is not caught here.
     */
    fun isTaobaoInstalled(context: AppCompatActivity): Boolean {
        try {
            context.packageManager
                .getApplicationInfo("com.taobao.taobao", PackageManager.GET_UNINSTALLED_PACKAGES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    fun openUrl(activity: AppCompatActivity, url: String) {
        // These are plain substring checks on the whole URL, so any link containing either word
        // counts, wherever the word appears.
        if (!url.contains("taobao") && !url.contains("tmall")) {
            openInBrowser(activity, url.toUri())
            return
        }
        if (!isTaobaoInstalled(activity)) {
            showChoiceDialog(activity, url)
            return
        }
        // Only links carrying the exact text "?id=" go to the app. For example, ...item.htm?id=123
        // opens in the app, while ...item.htm?a=1&id=123 opens in the browser.
        if (url.contains("?id=")) {
            openTaobaoDetail(activity, url.toUri())
        } else {
            openInBrowser(activity, url.toUri())
        }
    }

    fun showChoiceDialog(context: AppCompatActivity, url: String) {
        val dialog = Dialog(context, R.style.BaseDialogFullStyle)
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_choice_url, FrameLayout(context), false)
        dialog.setContentView(dialogView)
        // Outside taps are ignored, so apart from the back key one of the three buttons must close
        // the dialog.
        dialog.setCanceledOnTouchOutside(false)
        // With no window, the method returns before wiring any listener or showing the dialog.
        val window = dialog.window ?: return
        val layoutParams = window.attributes
        window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        // The width is 90% of the screen width, truncated to an Int: a 1080 px screen gives 972.
        layoutParams.width = (ScreenUtils.getScreenWidth(context) * 0.9).toInt()
        window.attributes = layoutParams
        val appStoreView = dialogView.findViewById<AppCompatTextView>(R.id.appStoreView)
        val browserView = dialogView.findViewById<AppCompatTextView>(R.id.browserView)
        val cancel = dialogView.findViewById<TextView>(R.id.cancel)
        appStoreView.setOnClickListener { v: View ->
            onAppStoreClick(context, dialog, v)
        }
        browserView.setOnClickListener { v: View ->
            onBrowserClick(context, url, dialog, v)
        }
        cancel.setOnClickListener { v: View ->
            onCancelClick(dialog, v)
        }
        dialog.show()
    }

    fun openAppStoreDetail(context: AppCompatActivity) {
        val appStoreUri = "market://details?id=com.taobao.taobao".toUri()
        context.startActivity(Intent(Intent.ACTION_VIEW, appStoreUri))
    }

    fun openInBrowser(context: AppCompatActivity, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // With this flag, the viewer may start in its own task instead of stacking on the
        // caller's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun openTaobaoDetail(context: AppCompatActivity, uri: Uri) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = uri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // Targets one activity by class name; if starting it throws for any reason, the catch
            // opens the same URI in a browser instead.
            intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            openInBrowser(context, uri)
        }
    }
}
