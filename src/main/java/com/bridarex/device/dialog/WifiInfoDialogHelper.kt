/*
 * Shows a bottom-sheet for entering a Wi-Fi name and password, and helps fill in the name from a
 * scan of nearby networks. showInputDialog must run first, because it sets the lateinit activity
 * and the two edit fields that every other method uses. Tapping the list icon asks for location
 * permission and then scans. A non-empty result is reduced to one entry per SSID and shown in a
 * list dialog, and picking an entry writes its name back into the name field. An empty result
 * falls back on the Wi-Fi state and the GPS state, ending either in the keyboard opened on a
 * cleared name field, in the location settings prompt, or in one more scan.
 */
package com.bridarex.device.dialog

import com.bridarex.baselib.util.ScreenUtils

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.provider.Settings
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import app.dialog2.BottomSheetInputDialog
import com.bridarex.baselib.util.LogUtils2
import com.blankj.utilcode.util.LogUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.R
import com.bridarex.device.adapter.WifiAdapter
import kotlin.math.min
import app.permission.PermissionHelper
import transformation.PasswordMaskMethod

class WifiInfoDialogHelper {

    /**
     * Set by showInputDialog; any use before that call throws because the property is
     * uninitialized.
     */
    private lateinit var activity: AppCompatActivity
    private var nameEdit: EditText? = null
    private var pwdEdit: EditText? = null

    fun showInputDialog(
        activity: AppCompatActivity,
        wifiName: String,
        onResult: (name: String, pwd: String) -> Unit
    ) {
        this.activity = activity

        val dialog = BottomSheetInputDialog(activity, R.style.BottomSheetDialogStyle)
        val view = activity.layoutInflater
            .inflate(R.layout.dialog_wifi_info_input, FrameLayout(activity), false)

        nameEdit = view.findViewById(R.id.nameEditText)
        pwdEdit = view.findViewById(R.id.pwdEditText)
        val wifiListIcon = view.findViewById<ImageView>(R.id.wifiListIcon)
        val pwdHiddenCheck = view.findViewById<CheckBox>(R.id.pwdHiddenCheck)
        val testCardView = view.findViewById<CardView>(R.id.testCardView)

        nameEdit?.setText(wifiName)

        wifiListIcon.setOnClickListener {
            PermissionHelper.requestLocation(activity) { isAllGranted ->
                if (isAllGranted) {
                    // Restores the name passed in before scanning, discarding anything the user
                    // typed.
                    nameEdit?.setText(wifiName)
                    nameEdit?.setSelection(wifiName.length)
                    // Passing false lets an empty result go through the Wi-Fi state check. That
                    // can reach checkGpsEnabled and scanWifi(true), and a second empty result then
                    // only clears the field, so the chain stops there.
                    scanWifi(false)
                }
            }
        }

        pwdHiddenCheck.setOnCheckedChangeListener { _, isShow ->
            pwdEdit?.transformationMethod =
                if (isShow) HideReturnsTransformationMethod.getInstance()
                else PasswordMaskMethod()
            pwdEdit?.let {
                // The cursor goes to the end of the trimmed text; for "ab " that is position 2,
                // which is never past the real end.
                val text = it.text.toString().trim { ch -> ch <= ' ' }
                it.setSelection(text.length)
            }
        }

        testCardView.setOnClickListener {
            // The texts are passed untrimmed, exactly as they appear in the fields.
            onResult(nameEdit?.text.toString(), pwdEdit?.text.toString())
            dialog.dismiss()
        }

        dialog.setContentView(view)
        dialog.show()
    }

    private fun scanWifi(isGpsAvi: Boolean) {

        val wifiManager = activity.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return

        // startScan only requests a scan, so the list read next holds the results the manager
        // currently has.
        wifiManager.startScan()
        val scanResults = wifiManager.scanResults

        // An empty result never opens the list dialog. isGpsAvi picks whether to give up at once
        // or to inspect the Wi-Fi state first.
        if (scanResults.isEmpty()) {
            if (isGpsAvi) {
                clearNameAndFocus()
            } else {
                handleWifiState(wifiManager.wifiState)
            }
            return
        }

        showWifiList(dedupeScanResults(scanResults))
    }

    private fun handleWifiState(state: Int) {
        // WIFI_STATE_ENABLING matches no branch, so nothing happens in that state.
        when (state) {
            WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_DISABLED -> {
                clearNameAndFocus()
            }
            WifiManager.WIFI_STATE_ENABLED -> {
                checkGpsEnabled()
            }
            WifiManager.WIFI_STATE_UNKNOWN -> {
                clearNameAndFocus()
            }
        }
    }

    private fun clearNameAndFocus() {
        nameEdit?.setText("")
        nameEdit?.isFocusableInTouchMode = true
        nameEdit?.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Forces the keyboard open so the user can type the name by hand.
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun checkGpsEnabled() {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            scanWifi(true)
        } else {
            // Confirming opens the location settings, and cancelling falls back to manual entry.
            AlertDialog.Builder(activity)
                .setPositiveButton(R.string.Ok) { _, _ -> openLocationSettings() }
                .setNegativeButton(R.string.Cancel) { _, _ -> clearNameAndFocus() }
                .setTitle("提示")
                .setMessage("未开启定位服务无法获取周围WIFI信息，是否立即设置？")
                .show()
        }
    }

    /**
     * Entries with an empty SSID are dropped, and for a repeated SSID the entry with the higher
     * level is kept; for example, "Home" at -60 and at -45 keeps -45. The map keeps SSIDs in the
     * order they were first seen.
     */
    private fun dedupeScanResults(results: List<ScanResult>): List<ScanResult> {
        val map = mutableMapOf<String, ScanResult>()
        for (res in results) {
            if (TextUtils.isEmpty(res.SSID)) continue
            if (map.containsKey(res.SSID)) {
                if (res.level > (map[res.SSID]?.level ?: 0)) {
                    map[res.SSID] = res
                }
            } else {
                map[res.SSID] = res
            }
        }
        return map.values.toList()
    }

    private fun showWifiList(results: List<ScanResult>) {
        // The current name text is handed to WifiAdapter along with the results.
        val nameText = nameEdit?.text.toString()
        showWifiListDialog(activity, results, nameText) {
            nameEdit?.setText(it)
            nameEdit?.setSelection(it.length)
        }
    }

    private fun openLocationSettings() {
        try {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        } catch (e: Exception) {
            ToastUtil.showDefault(activity, "无法打开GPS设置界面，请手动打开GPS")
            LogUtils.e("e=$e")
        }
    }

    private fun showWifiListDialog(
        context: Context,
        data: List<ScanResult>,
        currWifiName: String,
        onWifiNameSelected: (String) -> Unit
    ) {
        // A fresh list dialog is created on every call and is closed either by picking a row or by
        // tapping outside.
        val dialog = Dialog(context, R.style.no_title)
        val parent = FrameLayout(context)
        val view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_wifi, parent, false)
        val listView = view.findViewById<ListView>(R.id.listView)
        listView.adapter = WifiAdapter(context, data, currWifiName)
        // The rows are assumed to line up one-to-one with data, because the tapped position
        // indexes that list directly.
        listView.setOnItemClickListener { _, _, position, _ ->
            onWifiNameSelected(data[position].SSID)
            dialog.dismiss()
        }

        // The window is given 80% of the screen width, and its height is capped at 80% of the
        // screen height; on a 2400 px screen the cap is 1920 px.
        val listLayoutListener = WifiDialogLayoutListener(
            view = view,
            listView = listView,
            maxHeight = (ScreenUtils.getScreenHeight(context) * 0.8).toInt(),
            dialog = dialog,
            width = (ScreenUtils.getScreenWidth(context) * 0.8).toInt()
        )
        view.viewTreeObserver.addOnGlobalLayoutListener(listLayoutListener)

        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

}

private class WifiDialogLayoutListener(
    private val view: View,
    private val listView: ListView,
    private val maxHeight: Int,
    private val dialog: Dialog,
    private val width: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // The listener removes itself first so the window is sized only once, after the first
        // layout pass.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val listHeight = listView.height
        // The window height follows the measured list height up to the cap; a 2500 px list on a
        // 2400 px screen gets 1920 px, and a 600 px list keeps 600 px.
        val targetHeight = min(listHeight, maxHeight)
        dialog.window?.let { w ->
            val params = w.attributes
            params.width = width
            params.height = targetHeight
            w.attributes = params
        }
    }
}
