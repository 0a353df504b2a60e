/*
 * Collects the Wi-Fi name and password for setting up a device and hands them to the next step of
 * the setup flow. The SSID field starts with the current network's name. The list icon asks for
 * location permission and then scans nearby networks, dropping duplicates, so the user can pick
 * one. If the scan finds nothing, the Wi-Fi and GPS state decide whether to rescan or to clear the
 * field for manual typing. The "next" button starts dimmed and unclickable. The text watchers
 * enable it, and the click handler checks both fields again before passing them to a QR-code
 * screen or to the router.
 */
package com.bridarex.cn.aiothd.activity

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alibaba.android.arouter.facade.annotation.Route
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.LogUtils2
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R
import com.bridarex.device.dialog.DialogHelper
import com.bridarex.device.x5web.X5WebLauncher
import app.permission.PermissionHelper
import transformation.PasswordTransformation

@Route(path = "/app/ConfigWifiNewActivity")
class ConfigWifiNewActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, View.OnClickListener,
    TitleLayout.OnRightViewClickListener {


    private var wifiAccountEdit: EditText? = null
    private var wifiPwdEdit: EditText? = null
    private var nextStepView: TextView? = null
    private var pwdSeeCheckBox: CheckBox? = null
    /**
     * Taken from the "FLAG_AROUT" extra. It is forwarded unchanged to the next screen and decides
     * whether the right title button does anything.
     */
    private var flagAround: String? = null
  /**
   * Taken from the "isRestWifi" extra, default false. When true, "next" opens
   * ConfigQrCodeNewActivity directly instead of the router path.
   */
  private  var  isRestWifi = false


    override fun getLayoutId(): Int {
        return R.layout.activity_wifi_new
    }

    override fun initData() {
        super.initData()
        flagAround = intent.getStringExtra("FLAG_AROUT")
        isRestWifi = intent.getBooleanExtra("isRestWifi", false)

    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // Pan mode moves the window so the focused field stays visible above the keyboard, without
        // resizing the layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).navigationBarColor(R.color.color_F7).navigationBarDarkIcon(true).init()
    }


    override fun initViews() {
        super.initViews()
        val tlWiFi: TitleLayout = findViewById(R.id.tl_wifi)
        wifiAccountEdit = findViewById(R.id.et_wifi_account)
        wifiPwdEdit = findViewById(R.id.et_wifi_pwd)
        nextStepView = findViewById(R.id.tv_next_step)
        val wifiListBtn: ImageView = findViewById(R.id.wifi_list_iv)
        pwdSeeCheckBox = findViewById(R.id.pwd_see_cb)
        //隐藏密码
        wifiPwdEdit!!.transformationMethod = PasswordTransformation()
        pwdSeeCheckBox!!.setOnClickListener(this)
        tlWiFi.setOnLeftViewClickListener(this)
        tlWiFi.setOnRightViewClickListener(this)
        wifiListBtn.setOnClickListener(this)
        nextStepView!!.setOnClickListener(this)
        nextStepView!!.alpha = 0.5f
        nextStepView!!.isClickable = false
        // The SSID is filled in before the watcher is added below, so this prefill alone never
        // enables the button. The user still has to type into a field.
        wifiAccountEdit!!.setText(getCurrentSsid())
        wifiAccountEdit!!.setSelection(getCurrentSsid().length)
        wifiAccountEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
                // This only ever enables the button; deleting text never dims it again. It fires
                // when the password is non-blank, this field is non-empty and characters were
                // added (count i2 > 0). A paste counts, but a pure deletion with i2 = 0 does not.
                if (!TextUtils.isEmpty(
                        wifiPwdEdit!!.text.toString().trim { it <= ' ' }) && s.toString().length != 0 && i2 > 0
                ) {
                    nextStepView!!.alpha = 1f
                    nextStepView!!.isClickable = true
                }
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
        // This mirrors the SSID watcher with the roles swapped: typing a password enables "next"
        // only once the SSID is non-blank.
        wifiPwdEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
                if (!TextUtils.isEmpty(
                        wifiAccountEdit!!.text.toString().trim { it <= ' ' }) && s.toString().length != 0 && i2 > 0
                ) {
                    nextStepView!!.alpha = 1f
                    nextStepView!!.isClickable = true
                }
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_next_step -> {
                // The button may be enabled while a field has since been cleared, so both fields
                // are checked again here. Whitespace-only input counts as empty.
                if (TextUtils.isEmpty(
                        wifiAccountEdit!!.text.toString().trim { it <= ' ' })
                ) {
                    ToastUtil.showBottom2(mContext, getString(R.string.wifi_ssid_can_not_be_empty))
                    return
                }
                if (TextUtils.isEmpty(wifiPwdEdit!!.text.toString().trim { it <= ' ' })) {
                    ToastUtil.showBottom2(mContext, getString(R.string.PassWordEmpty))
                    return
                }
                // The password is sent untrimmed, so leading or trailing spaces stay part of the
                // key. Only the emptiness check above trims.
                val wifiPsw = wifiPwdEdit!!.text.toString()
                wifiPwdEdit!!.setText(wifiPsw)
                val smallImg = intent.getStringExtra("smallImg")
                if (isRestWifi){
                    val bundle = Bundle()
                    bundle.putString("wifiName", wifiAccountEdit!!.text.toString())
                    bundle.putString("wifiPW", wifiPsw)
                    // These pass the literal text "NULL", not a null value.
                    bundle.putString("deviceName", "NULL")
                    bundle.putString("sceneName", "NULL")
                    bundle.putString("FLAG_AROUT", flagAround)
                    bundle.putString("smallImg", smallImg)
                    bundle.putBoolean("isRestWifi", true)
                    ActivityNavigator.startActivity(this, ConfigQrCodeNewActivity::class.java,bundle)
                }else{
                    Router.navigateToWifiDevice(wifiAccountEdit!!.text.toString(), wifiPsw, flagAround, smallImg)
                }
            }

            // The scan runs only after location permission is granted. On a grant the SSID is
            // refreshed first, so the list dialog can see the current network.
            R.id.wifi_list_iv -> PermissionHelper.requestLocation(this@ConfigWifiNewActivity) { ok ->
                if (!ok) return@requestLocation
                wifiAccountEdit!!.setText(getCurrentSsid())
                wifiAccountEdit!!.setSelection(getCurrentSsid().length)
                scanWifiList(false)
            }

            R.id.pwd_see_cb -> {
                if (pwdSeeCheckBox!!.isChecked) {
                    //设置密码可见
                    wifiPwdEdit!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    //设置密码隐藏
                    wifiPwdEdit!!.transformationMethod = PasswordTransformation()
                }
                /*光标显示到内容末尾*/wifiPwdEdit!!.setSelection(wifiPwdEdit!!.text.toString().trim { it <= ' ' }.length)
            }
            else -> {
            }
        }
    }

    override fun onLeftViewClick(view: View?) {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The local copy keeps the smart-cast stable inside this method.
        val wifiPwdEdit: EditText? = this.wifiPwdEdit
        val text: String? = wifiPwdEdit?.text?.toString()
        // With text present this moves the cursor to the end.
        if (!text.isNullOrEmpty()) {
            wifiPwdEdit?.setSelection(wifiPwdEdit.text.length)
        }
    }

    override fun onRightViewClick(view: View?) {
        // Only the listed flag values open the web page. Any other value, or null, makes the right
        // button do nothing.
        when (flagAround) {
            "FLAG_BABY2", "BABY3_TENCENT", "5d9da380dabbcf81130925", "5d9da380dabbcf8ea34343", "BABY2", "BABYCAM", "BABYPRO", "BABY4_TENCENT" -> X5WebLauncher.open(this)
            else -> {
            }
        }
    }

    /**
     * openDialogDirectly is true only for the second pass from ensureLocationEnabled. On that pass
     * an empty result clears the field and never calls handleWifiState again, so the two methods
     * cannot loop.
     */
    private fun scanWifiList(openDialogDirectly: Boolean) {
        val wifiManager: WifiManager? = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        wifiManager?.let {
            it.startScan()
            // This reads the results the manager holds right now. They may come from an earlier
            // scan, since startScan does not wait.
            val wifiList = it.scanResults
            if (wifiList.isEmpty()) {
                if (openDialogDirectly) {
                    clearSsidAndFocus()
                    return
                }
                // An empty first scan is explained by the Wi-Fi state. The "enabling" state falls
                // into handleWifiState's else branch and does nothing.
                handleWifiState(it.wifiState)
                return
            }
            showWifiListDialog(dedupeScanResults(wifiList))
        }
    }

    /**
     * Wi-Fi that is off, turning off or unknown sends the user to type an SSID. Wi-Fi that is on
     * means the empty list may come from location being off, so GPS is checked next.
     */
    private fun handleWifiState(wifiState: Int) {
        when (wifiState) {
            WifiManager.WIFI_STATE_DISABLING -> clearSsidAndFocus()
            WifiManager.WIFI_STATE_DISABLED -> clearSsidAndFocus()
            WifiManager.WIFI_STATE_ENABLED -> ensureLocationEnabled()
            WifiManager.WIFI_STATE_UNKNOWN -> clearSsidAndFocus()
            else -> {}
        }
    }

    /**
     * Drops entries with an empty SSID and keeps the strongest signal per name, in first-seen
     * order. For example, Home at -70, Cafe at -60, Home at -50 becomes Home at -50 followed by
     * Cafe at -60.
     */
    private fun dedupeScanResults(wifiList: List<ScanResult>): List<ScanResult> {
        val map: LinkedHashMap<String, ScanResult> = LinkedHashMap(wifiList.size)
        wifiList.forEach {
            if (TextUtils.isEmpty(it.SSID)) return@forEach
            val prev: ScanResult? = map[it.SSID]
            if (prev == null) {
                map[it.SSID] = it
            } else if (it.level > prev.level) {
                map[it.SSID] = it
            }
        }
        return map.values.toList()
    }

    /**
     * Only the GPS provider is checked. If the manager is missing or GPS is off, the user can open
     * the settings page or cancel, and cancelling clears the SSID.
     */
    private fun ensureLocationEnabled() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            scanWifiList(true)
            return
        }
        AlertDialog.Builder(this)
            .setPositiveButton(R.string.Ok) { _, _ -> openLocationSettings() }
            .setNegativeButton(R.string.Cancel) { _, _ -> clearSsidAndFocus() }
            .setTitle(R.string.prompt)
            .setMessage(R.string.wifi_activity_open_gps_description)
            .show()
    }


    /**
     * Some devices have no screen for this action, so a failed launch shows a toast and is logged
     * instead of crashing.
     */
    private fun openLocationSettings() {
        try {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        } catch (e: Exception) {
            ToastUtil.showBottom2(this, getString(R.string.wifi_activity_can_not_open_gps_description))
            LogUtils2.debug("e=$e")
        }
    }

    /**
     * Empties the SSID, focuses the field and toggles the soft keyboard so the user can type the
     * network name by hand.
     */
    private fun clearSsidAndFocus() {
        wifiAccountEdit!!.setText("")
        wifiAccountEdit!!.isFocusableInTouchMode = true
        wifiAccountEdit!!.requestFocus()
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.toggleSoftInput(2,2)
    }
    /**
     * 显示 Wifi 列表
     *
     * @param wifiList
     */
    private fun showWifiListDialog(wifiList: List<ScanResult>) {
        // The current SSID is passed so the dialog knows what is selected now. Picking a network
        // overwrites the field and moves the cursor to the end.
        DialogHelper.instance.createWifiListDialog(mContext, wifiList, wifiAccountEdit!!.text.toString()) { ssid ->
            wifiAccountEdit!!.setText(ssid)
            wifiAccountEdit!!.setSelection(ssid.length)
        }.show()
    }



    /**
     * Each call asks ScreenUtils again, so the two calls that fill the field and set the cursor
     * read the SSID separately.
     */
    fun getCurrentSsid(): String {
        return ScreenUtils.getWifiSsid(this)
    }
}
