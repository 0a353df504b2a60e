/*
 * Shows a bottom sheet for entering a Wi-Fi name and password, and returns both through a callback
 * when the confirm card is tapped. The list icon asks for location permission and then scans.
 * Results are deduplicated by SSID and shown in a list dialog sized by WifiListLayoutListener, and
 * picking one fills the name field. With no results, the Wi-Fi state and GPS are checked, and an
 * alert offers location settings; otherwise focus falls to typing the name by hand.
 * showWifiInfoInput must run first because it sets the activity and fields the other methods use.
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
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.bridarex.baselib.util.LogUtils2
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.R
import com.bridarex.device.adapter.WifiAdapter

import com.google.android.material.bottomsheet.BottomSheetDialog
import app.permission.PermissionHelper
import android.text.method.PasswordTransformationMethod

class WifiConfigDialog {
    private var nameEditText: EditText? = null
    private var pwdEditText: EditText? = null
    /**
     * Set by showWifiInfoInput; the private methods read it, so reaching them earlier throws.
     */
    private lateinit var activity: AppCompatActivity

    /**
     * Reached only when Wi-Fi is enabled but the scan came back empty. With GPS on it rescans as
     * location-on, so a second empty result ends in manual entry instead of looping back here.
     */
    private fun ensureGpsEnabled() {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            scanWifi(true)
        } else {
            val dialog = AlertDialog.Builder(activity)
            dialog.setPositiveButton(R.string.Ok) { _, _ ->
                openLocationSettings()
            }.setNegativeButton(R.string.Cancel) { _, _ ->
                focusNameInput()
            }.setTitle("提示")
                .setMessage("未开启定位服务无法获取周围WIFI信息，是否立即设置？")
                .show()
        }
    }

    /**
     * Falls back to manual entry: clears any name already typed, makes the field focusable,
     * focuses it and toggles the soft keyboard.
     */
    private fun focusNameInput() {
        nameEditText?.setText("")
        nameEditText?.isFocusableInTouchMode = true
        nameEditText?.requestFocus()

        val inputMethodService = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodService?.toggleSoftInput(2, 2)
    }

    /**
     * Keeps one result per non-empty SSID, the one with the higher level, in first-seen order. For
     * example, a -70 then a -55 for the same SSID keeps the -55 entry.
     */
    private fun dedupeByStrongestSignal(scanResultList: List<ScanResult>): List<ScanResult> {
        val deDupMap: MutableMap<String?, ScanResult> = LinkedHashMap<String?, ScanResult>(scanResultList.size)
        for (sr in scanResultList) {
            if (TextUtils.isEmpty(sr.SSID)) {
                continue
            }
            if (deDupMap.containsKey(sr.SSID)) {
                if (sr.level > (deDupMap.get(sr.SSID)?.level ?: 0)) {
                    deDupMap.put(sr.SSID, sr)
                }
            } else {
                deDupMap.put(sr.SSID, sr)
            }
        }
        return deDupMap.values.toList()
    }

    /**
     * scanResults is read right after startScan. An empty list goes to manual entry when location
     * was already confirmed, and otherwise to the Wi-Fi state check.
     */
    private fun scanWifi(isLocationOn: Boolean) {
        val wifiManager = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        wifiManager?.let {
            wifiManager.startScan()
            val scanResultList = wifiManager.scanResults
            if (scanResultList.isEmpty()) {
                if (isLocationOn) {
                    focusNameInput()
                } else {
                    handleWifiState(wifiManager.wifiState)
                }
            } else {
                showScanResults(dedupeByStrongestSignal(scanResultList))
            }
        }
    }

    /**
     * States not listed here, such as enabling, do nothing and leave the user on the sheet.
     */
    private fun handleWifiState(wifiState: Int) {
        when (wifiState) {
            WifiManager.WIFI_STATE_UNKNOWN, WifiManager.WIFI_STATE_DISABLING -> focusNameInput()
            WifiManager.WIFI_STATE_DISABLED -> focusNameInput()
            WifiManager.WIFI_STATE_ENABLED -> ensureGpsEnabled()
        }
    }

    fun showWifiInfoInput(
        activity: AppCompatActivity,
        wifiName: String,
        onResult: (name: String, password: String) -> Unit
    ) {
        this.activity = activity
        val dialog = BottomSheetDialog(activity, R.style.BottomSheetDialogStyle)
        val contentLayout = FrameLayout(activity)
        val view: View = activity.layoutInflater.inflate(R.layout.dialog_wifi_info_input, contentLayout, false)
        nameEditText = view.findViewById(R.id.nameEditText)
        pwdEditText = view.findViewById(R.id.pwdEditText)
        val wifiListIcon: ImageView = view.findViewById(R.id.wifiListIcon)
        val showPwdCheck: CheckBox = view.findViewById(R.id.pwdHiddenCheck)
        val confirmCardView: CardView = view.findViewById(R.id.testCardView)
        nameEditText?.setText(wifiName)
        // Scans only if location permission is granted, after resetting the name field to wifiName
        // with the cursor at its end.
        wifiListIcon.setOnClickListener {
            PermissionHelper.requestLocation(activity) {
                if (it) {
                    nameEditText?.setText(wifiName)
                    nameEditText?.setSelection(wifiName.length)
                    scanWifi(false)
                }
            }
        }
        // Checked shows the password as plain text. The cursor then moves to the length of the
        // trimmed text, so "abc  " (5 chars) puts it at 3.
        showPwdCheck.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                pwdEditText?.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
            } else {
                pwdEditText?.setTransformationMethod(PasswordTransformationMethod())
            }
            pwdEditText?.let {
                val content = it.getText().toString()
                val s = content.trim { ch -> ch <= ' ' }
                it.setSelection(s.length)
            }
        }
        // Reads both fields at tap time, so a name picked from the list is included.
        confirmCardView.setOnClickListener {
            val name = nameEditText?.text.toString()
            val password = pwdEditText?.text.toString()
            onResult.invoke(name, password)
            dialog.dismiss()
        }
        dialog.setContentView(view)
        dialog.show()
    }

    private fun openLocationSettings() {
        try {
            val locationSettingIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            activity.startActivity(locationSettingIntent)
        } catch (e: Exception) {
            ToastUtil.showBottom2(activity, "无法打开GPS设置界面，请手动打开GPS")
            LogUtils2.debug("e=$e")
        }
    }

    private fun showWifiListDialog(
        context: Context, wifiList: List<ScanResult>, wifiName: String,
        onWifiNameSelected: (wifiName: String) -> Unit
    ) {
        val wifiDialog = Dialog(context, R.style.no_title)
        val contentLayout = FrameLayout(context)
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_wifi, contentLayout, false)
        val listView: ListView = view.findViewById(R.id.listView)
        // The current field text is passed to the adapter with the list. The click handler below
        // indexes wifiList by position, so rows must follow the list's order.
        val adapter = WifiAdapter(context, wifiList, wifiName)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener { parent: AdapterView<*>?, view: View?, pos: Int, id: Long ->
            val wifiName: String = wifiList[pos].SSID
            onWifiNameSelected.invoke(wifiName)
            wifiDialog.dismiss()
        }
        val viewTreeObserver = view.getViewTreeObserver()
        // Limits are 80% of the screen, e.g. 864 by 1872 on a 1080 by 2340 screen; the listener
        // applies them after the first layout.
        val windowWidth = (ScreenUtils.getScreenWidth(context) * 0.8).toInt()
        val windowHeight = (ScreenUtils.getScreenHeight(context) * 0.8).toInt()
        viewTreeObserver.addOnGlobalLayoutListener(
            WifiListLayoutListener(view, listView, windowHeight, wifiDialog, windowWidth)
        )
        wifiDialog.setContentView(view)
        wifiDialog.setCanceledOnTouchOutside(true)
        wifiDialog.show()
    }

    /**
     * Opens the list with whatever name is typed now, and writes the chosen SSID back with the
     * cursor at its end.
     */
    private fun showScanResults(scanResults: List<ScanResult>) {
        val nameText = this.nameEditText?.text.toString()
        showWifiListDialog(activity, scanResults, nameText) { name ->
            this.nameEditText?.setText(name)
            this.nameEditText?.setSelection(name.length)
        }
    }
}
