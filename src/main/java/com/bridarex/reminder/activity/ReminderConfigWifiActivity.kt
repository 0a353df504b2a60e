/*
 * Collects a Wi-Fi name and password and hands them, along with the FLAG_AROUT value and a
 * smallImg extra, to the next step of device setup. The name field is prefilled from
 * ScreenUtils.getWifiSsid24Ghz. The list icon runs scanWifi, which drops 5 GHz results, keeps the
 * strongest entry for each SSID and shows a picker whose choice fills the name field. When no 2.4
 * GHz network remains, the screen checks the Wi-Fi state and then whether GPS is enabled. It then
 * rescans once with gpsChecked set, or falls back to manual entry. Sticky HiddenFlag, ExpandedFlag
 * and CheckedFlag events close the screen, and every finish reports RESULT_OK.
 */
package com.bridarex.reminder.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.reminder.CheckedFlag
import app.reminder.ExpandedFlag
import app.reminder.HiddenFlag
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.dialog.DialogHelper
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.reminder.R
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ReminderConfigWifiActivity : BaseActivity2(), View.OnClickListener {
    /**
     * Bound in initViews; the !! uses in onClick, showWifiPicker and clearInputAndFocus assume
     * initViews has already run.
     */
    var wifiNameInput: EditText? = null
    var wifiPwdInput: EditText? = null
    /**
     * Chooses both the help page behind the title bar's right view and the screen that onClick
     * opens next.
     */
    var flag: String? = null
    override fun getLayoutId(): Int {
        return R.layout.reminder_activity_wifi
    }

    public override fun needEventBus(): Boolean = true

    override fun initData() {
        super.initData()
        // Without extras this is null; with extras but no key it is the empty default. Both fall
        // to Router.navigateToWifiDevice in onClick.
        flag = intent?.extras?.getString("FLAG_AROUT", "")
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun initViews() {
        val titleLayout: TitleLayout = findViewById(R.id.tl_wifi)
        wifiNameInput = findViewById(R.id.et_wifi_account)
        wifiPwdInput = findViewById(R.id.et_wifi_pwd)
        val btnNext = findViewById<TextView>(R.id.tv_next_step)
        val scanResultView = findViewById<ImageView>(R.id.wifi_list_iv)
        titleLayout.setOnLeftViewClickListener { finish() }
        // Only BABYCAM, HEIGHT and WEIGHT open a help page; with any other flag the right title
        // view does nothing.
        titleLayout.setOnRightViewClickListener {
            if ("BABYCAM" == flag) {
                X5WebLauncher.openBabyCamPage(this)
            } else if ("HEIGHT" == flag || "WEIGHT" == flag) {
                X5WebLauncher.openHeightWeightPage(this)
            }
        }

        wifiNameInput?.setOnClickListener(this)
        scanResultView.setOnClickListener(this)
        btnNext.setOnClickListener(this)
        // The next button starts dimmed and unclickable until the password field gets its first
        // character.
        btnNext.alpha = 0.5f
        btnNext.isClickable = false
        wifiPwdInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Enabling is one-way: clearing the password later leaves the button enabled,
                // which is why onClick checks both fields again.
                if (s.isNotEmpty()) {
                    btnNext.isClickable = true
                    btnNext.alpha = 1.0f
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        val ssid24Ghz = ScreenUtils.getWifiSsid24Ghz(this)
        // With no 2.4 GHz SSID, the field shows a hint instead of text.
        if (TextUtils.isEmpty(ssid24Ghz)) {
            wifiNameInput?.hint = resources.getText(R.string.doorbell_config_24Gwifi)
        } else {
            wifiNameInput?.setText(ssid24Ghz)
        }
        // Puts the cursor after the prefilled name; with an empty SSID the length is 0, which
        // matches the empty field.
        wifiNameInput?.setSelection(ssid24Ghz.length)
    }

    /**
     * Every close path, including the back key and the sticky events, returns RESULT_OK with an
     * empty intent to the caller.
     */
    override fun finish() {
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_next_step -> {
                // trim drops every char at or below the space character, so a name of three spaces
                // becomes empty and the toast shows.
                if (TextUtils.isEmpty(wifiNameInput!!.text.toString().trim { it <= ' ' })) {
                    ToastUtil.showBottom2(this, getString(R.string.doorbell_WiFiAccountEmpty))
                    return
                }
                if (TextUtils.isEmpty(wifiPwdInput!!.text.toString().trim { it <= ' ' })) {
                    ToastUtil.showBottom2(this, getString(R.string.doorbell_passWordEmpty))
                    return
                }
                // The untrimmed password is forwarded, so leading and trailing spaces are kept.
                val wifiPwd = wifiPwdInput!!.text.toString()
                wifiPwdInput!!.setText(wifiPwd)
                // Read from this screen's own launching intent and passed on unchanged on both
                // branches.
                val smallImg = intent.getStringExtra("smallImg")
                // SELSARIA, HEIGHT and WEIGHT go to the device-name screen. Any other flag, including
                // null, goes through Router.navigateToWifiDevice.
                if ("SELSARIA" == flag || "HEIGHT" == flag || "WEIGHT" == flag) {
                    val intent1 =
                        Intent(this, ReminderConnectDeviceNameActivity::class.java)
                    intent1.putExtra("wifiName", wifiNameInput!!.text.toString())
                    intent1.putExtra("wifiPW", wifiPwd)
                    intent1.putExtra("FLAG_AROUT", flag)
                    intent1.putExtra("smallImg", smallImg)
                    startActivity(intent1)
                } else {
                    Router.navigateToWifiDevice(wifiNameInput!!.text.toString(), wifiPwd, flag, smallImg)
                }
            }
            R.id.wifi_list_iv -> {
                scanWifi()
            }
            else -> {
            }
        }
    }

    /**
     * Back calls finish at key-down, so RESULT_OK is set before the default key handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Moves the cursor to the end of a kept password when the screen returns to the front.
        if ((wifiPwdInput?.getText()).toString().isNotEmpty()) {
            wifiPwdInput?.let { pwdInput ->
                pwdInput.setSelection(pwdInput.text.length)
            }
        }
    }

    /**
     * Acts only on a non-null flag whose isHidden is true. It passes the same object to EventBus.getDefault().removeStickyEvent,
     * then closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun receiveIOCtrlMessage(hiddenFlag: HiddenFlag?) {
        hiddenFlag?.let {
            if (hiddenFlag.isHidden) {
                EventBus.getDefault().removeStickyEvent(hiddenFlag)
                finish()
            }
        }
    }

    /**
     * Same pattern as the HiddenFlag handler, keyed on isExpanded. Removing the sticky event stops
     * it from closing a later instance of this screen as soon as that instance registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun receiveIOCtrlMessage(expandedFlag: ExpandedFlag?) {
        expandedFlag?.let {
            if (expandedFlag.isExpanded) {
                EventBus.getDefault().removeStickyEvent(expandedFlag)
                finish()
            }
        }
    }

    /**
     * Same pattern again, keyed on isChecked; a flag with isChecked false stays in the sticky
     * store.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun receiveIOCtrlMessage(checkedFlag: CheckedFlag?) {
        checkedFlag?.let {
            if (checkedFlag.isChecked) {
                EventBus.getDefault().removeStickyEvent(checkedFlag)
                finish()
            }
        }
    }


    /**
     * 拉取扫描结果，过滤，显示dialog
     */
    fun scanWifi(gpsChecked: Boolean = false) {
        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // startScan only requests a scan, while scanResults returns the currently cached list, so
        // the entries may come from an earlier scan.
        wifiManager.startScan()
        val scanResults: MutableList<ScanResult> = wifiManager.scanResults
        // The iterator removes 5 GHz entries in place, so the list can change while it is walked.
        val iterator = scanResults.listIterator()
        while (iterator.hasNext()) {
            val scanResult = iterator.next()
            if (ScreenUtils.isFiveGhz(scanResult.frequency)) {
                iterator.remove()
            }
        }
        // When no 2.4 GHz results remain, the Wi-Fi state is checked instead of showing an empty
        // picker; after the GPS check the name field is cleared for manual entry.
        if (scanResults.isEmpty()) {
            // gpsChecked ends the loop: the scanWifi(true) call from checkGpsEnabled never reaches
            // handleWifiState again, so a second empty scan ends in manual entry.
            if (gpsChecked) clearInputAndFocus() else handleWifiState(wifiManager.wifiState)
            return
        }
        val filterScanResults: List<ScanResult> = filterScanResults(scanResults)
        showWifiPicker(filterScanResults)
    }

    /**
     * 对扫描的结果基于信号强度进行过滤
     */
    private fun filterScanResults(scanResults: MutableList<ScanResult>): List<ScanResult> {
        // LinkedHashMap keeps the SSIDs in first-seen order while duplicates only replace the
        // value. For example, two Home results at -70 and -55 leave only the -55 one.
        val results: MutableMap<String, ScanResult> = LinkedHashMap(scanResults.size)
        for (scanResult in scanResults) {
            // Results with an empty SSID are dropped, so they never reach the picker.
            if (TextUtils.isEmpty(scanResult.SSID)) {
                continue
            }
            if (results.containsKey(scanResult.SSID) && !ScreenUtils.isFiveGhz(scanResult.frequency)) {
                if (scanResult.level > (results[scanResult.SSID]?.level ?: 0)) {
                    results[scanResult.SSID] = scanResult
                }
            } else if (!ScreenUtils.isFiveGhz(scanResult.frequency)) {
                results[scanResult.SSID] = scanResult
            }
        }
        // The caller's list is cleared and refilled, so the returned list is the same object that
        // was passed in.
        scanResults.clear()
        scanResults.addAll(results.values)
        return scanResults
    }

    private fun showWifiPicker(scanResults: List<ScanResult>) {
        // The current trimmed name is passed to the dialog too; the chosen name replaces the
        // field, and the cursor moves to its end.
        DialogHelper.instance
            .createWifiListDialog(this, scanResults, wifiNameInput!!.text.toString().trim { it <= ' ' }) {
                // 填入选定的wifi name
                wifiNameInput!!.setText(it)
                wifiNameInput!!.setSelection(it.length)
            }.show()
    }

    /**
     * Only ENABLED leads to the GPS check and only UNKNOWN clears the field. The disabled,
     * disabling and enabling states do nothing, so no picker or message appears.
     */
    private fun handleWifiState(state: Int) {
        when (state) {
            WifiManager.WIFI_STATE_ENABLED -> checkGpsEnabled()
            WifiManager.WIFI_STATE_UNKNOWN -> clearInputAndFocus()
            else -> {}
        }
    }

    /**
     * Reached when Wi-Fi is on but no 2.4 GHz result came back; if the GPS provider is on, exactly
     * one more scan runs with gpsChecked set.
     */
    private fun checkGpsEnabled() {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        val isOpen = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (isOpen) {
            scanWifi(true)
        } else {
            // With GPS off, OK opens the location settings and Cancel falls back to manual entry;
            // nothing rescans when the user comes back from settings.
            AlertDialog.Builder(this)
                .setPositiveButton(
                    R.string.Ok
                ) { dialog, which -> openLocationSettings() }
                .setNegativeButton(
                    R.string.Cancel
                ) { dialog, which -> clearInputAndFocus() }
                .setTitle(R.string.doorbell_prompt)
                .setMessage(R.string.doorbell_wifi_activity_open_gps_description)
                .show()
        }
    }

    private fun openLocationSettings() {
        // A device with no activity for ACTION_LOCATION_SOURCE_SETTINGS throws here, and the toast
        // is shown instead.
        try {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        } catch (ignore: Exception) {
            ToastUtil.showBottom2(
                    this,
                    getString(R.string.doorbell_wifi_activity_can_not_open_gps_description)
            )
        }
    }

    /**
     * Empties the name and focuses it so the SSID can be typed by hand.
     */
    private fun clearInputAndFocus() {
        wifiNameInput!!.setText("")
        wifiNameInput!!.isFocusableInTouchMode = true
        wifiNameInput!!.requestFocus()
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput flips the keyboard's current state, so it opens only if it was hidden.
        inputMethodManager?.toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

}
