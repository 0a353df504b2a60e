package ext

import android.bluetooth.le.ScanResult
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.BarUtils
import com.bridarex.magicbox.utils.PrinterNameHelper
import com.hjq.bar.TitleBar

/** The title bars of the box's pages: a bold title. */
object TitleBarStyler {
    fun applyStyle(titleBar: TitleBar) {
        titleBar.titleView.setTypeface(titleBar.titleView.typeface, Typeface.BOLD)
    }

    fun apply(titleBar: TitleBar) = applyStyle(titleBar)

    fun style(titleBar: TitleBar) = applyStyle(titleBar)
}

fun TitleBar.applyStyle() = TitleBarStyler.applyStyle(this)

/** Keeps a page's top (or bottom) out from under the status (or navigation) bar. */
object ViewUtils {
    fun applyStatusBarPadding(view: View) {
        view.setPadding(view.paddingLeft, view.paddingTop + BarUtils.getStatusBarHeight(), view.paddingRight, view.paddingBottom)
    }

    fun paddingNavigationBar(view: View) {
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom + BarUtils.getNavBarHeight())
    }

    fun paddingStatusBar(view: View) = applyStatusBarPadding(view)
    fun fitTop(view: View) = applyStatusBarPadding(view)
    fun applyTopInset(view: View) = applyStatusBarPadding(view)
    fun adjustTitleBar(view: View) = applyStatusBarPadding(view)
    fun fitStatusBar(view: View) = applyStatusBarPadding(view)
    fun fitBottom(view: View) = paddingNavigationBar(view)
}

fun View.applyStatusBarPadding() = ViewUtils.applyStatusBarPadding(this)

object ViewExtensions {
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }
}

/** Enables the view, or disables it and dims it to the given alpha. */
fun View.setEnabledAlpha(enabled: Boolean, disabledAlpha: Float) {
    isEnabled = enabled
    alpha = if (enabled) 1f else disabledAlpha
}

fun View.ApplyDisabledAlpha(enabled: Boolean, disabledAlpha: Float) = setEnabledAlpha(enabled, disabledAlpha)

fun View.setEnabledWithAlpha(enabled: Boolean, disabledAlpha: Float) = setEnabledAlpha(enabled, disabledAlpha)

private val squircleTextColors = java.util.WeakHashMap<TextView, Int>()

/** A rounded-rectangle background in the text's colour, filled when active, outlined else. */
fun TextView.squircleShape(active: Boolean) {
    val base = squircleTextColors[this]?.takeIf { currentTextColor == 0xFFFFFFFF.toInt() } ?: currentTextColor
    squircleTextColors[this] = base
    background = GradientDrawable().apply {
        cornerRadius = 12 * resources.displayMetrics.density
        if (active) setColor(base) else setStroke(1, base)
    }
    setTextColor(if (active) 0xFFFFFFFF.toInt() else base)
}

/** The scanned devices that are magic boxes (named "smartprinter" or "smartprinter_..."). */
object ScanResultUtils {
    fun filter(results: List<ScanResult>): List<ScanResult> = results.filter {
        it.scanRecord?.deviceName?.startsWith(PrinterNameHelper.defaultPrinterName()) == true
    }

    fun filterScanResults(results: List<ScanResult>): List<ScanResult>? = filter(results).ifEmpty { null }

    fun filterDevices(results: List<ScanResult>): List<ScanResult> = filter(results)
}

/** Shows the picture at url (a file path or address), errorRes when it can't be had. */
fun android.widget.ImageView.load(url: String?, errorRes: Int) {
    com.bridarex.magicbox.utils.GlideHelper.glideWithView(this).load(url).error(errorRes).into(this)
}

/** The title bar of a page: styled, its left view goes back. */
fun TitleBar.initTitleBar() {
    applyStyle()
    leftView.setOnClickListener { (context as? android.app.Activity)?.finish() }
}

fun overrideOpenAnim(activity: android.app.Activity, enter: Int, exit: Int) = activity.overridePendingTransition(enter, exit)

fun overrideCloseAnim(activity: android.app.Activity, enter: Int, exit: Int) = activity.overridePendingTransition(enter, exit)
