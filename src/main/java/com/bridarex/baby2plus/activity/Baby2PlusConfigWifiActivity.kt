/*
 * Collects a Wi-Fi name and password for device setup and passes them, with a device type and a
 * fixed product id, to the Wi-Fi rename step through Router. The name field can be filled in three
 * ways: from the phone's current SSID when the field gains focus, from a scan-list picker whose
 * choice arrives as an EventBus SelectWifiAccountEvent, or from an activity result with request
 * code 1. The Next button starts dimmed and unclickable, and EnableNextWatcher enables it once the
 * password field has text. The EventBus subscription is active only between onStart and onStop.
 */
package com.bridarex.baby2plus.activity

import android.content.Intent
import android.net.wifi.ScanResult
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.WifiScanHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.dialog.QrTipsDialog
import com.bridarex.device.dialog.DialogHelper
import com.bridarex.device.x5web.X5WebLauncher
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import event.SelectWifiAccountEvent
import app.permission.PermissionHelper

class Baby2PlusConfigWifiActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, View.OnClickListener,
    TitleLayout.OnRightViewClickListener {

    private var accountEdit: EditText? = null
    private var pwdEdit: EditText? = null

    // Device type from the intent extras, 31 by default
    private var deviceType = 31

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_wifi
    }

    override fun onPostInit() {
        super.onPostInit()
        // The default 31 applies only when there are no extras. If extras exist without
        // "deviceType", Bundle.getInt yields 0.
        deviceType = intent.extras?.getInt("deviceType") ?: 31
    }

    override fun applyImmersionBar() {
        // The soft input mode is set to pan before the base class applies its immersion bar.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.applyImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()

        currentActivity = this

        val titleLayout = findViewById<TitleLayout>(R.id.tl_wifi)
        accountEdit = findViewById(R.id.et_wifi_account)
        pwdEdit = findViewById(R.id.et_wifi_pwd)
        val nextStepTv = findViewById<TextView>(R.id.tv_next_step)
        val wifiListIv = findViewById<ImageView>(R.id.wifi_list_iv)

        titleLayout.setOnLeftViewClickListener(this)
        titleLayout.setOnRightViewClickListener(this)
        accountEdit?.setOnClickListener(this)
        wifiListIv.setOnClickListener(this)

        nextStepTv.setOnClickListener(this)
        nextStepTv.alpha = 0.5f
        nextStepTv.isClickable = false
        pwdEdit?.addTextChangedListener(EnableNextWatcher(nextStepTv))

        observeFocusChange()

        // The QR tips dialog is shown each time the layout is initialised.
        QrTipsDialog().show(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results with extras and request code 1 are applied. A missing name or password key
        // becomes an empty string.
        if (data == null || data.extras == null) { return }
        if (requestCode != 1) { return }

        val resultWifiName = data.extras!!.getString("wifiName", "")
        val resultWifiPwd = data.extras!!.getString("wifiPwd", "")

        accountEdit!!.setText(resultWifiName)
        accountEdit!!.setSelection(resultWifiName.length)

        pwdEdit!!.setText(resultWifiPwd)
        pwdEdit!!.setSelection(resultWifiPwd.length)
    }

    /**
     * The watcher only ever enables the button. If the password is cleared later, the button stays
     * enabled, and onClick then rejects the empty password.
     */
    class EnableNextWatcher(private val nextStepTv: TextView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.length > 0) {
                nextStepTv.isClickable = true
                nextStepTv.alpha = 1f
            }
        }
        override fun afterTextChanged(s: Editable) {}
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_next_step -> {
                // The trim drops every character up to and including space, but only for this
                // check. The untrimmed text is sent, so " home " passes as " home ".
                val wifiSsid = accountEdit!!.text.toString().trim { it <= ' ' }
                if (TextUtils.isEmpty(wifiSsid)) {
                    ToastUtil.showDefault(currentActivity, getString(R.string.doorbell_WiFiAccountEmpty))
                    return
                }
                val wifiPassword = pwdEdit!!.text.toString().trim { it <= ' ' }
                if (TextUtils.isEmpty(wifiPassword)) {
                    ToastUtil.showDefault(currentActivity, getString(R.string.doorbell_passWordEmpty))
                    return
                }
                val wifiPasswordInput = pwdEdit!!.text.toString()
                pwdEdit!!.setText(wifiPasswordInput)
                val smallImg = intent.getStringExtra("smallImg")
                val wifiSsidInput = accountEdit!!.text.toString()
                // A device type of 31 selects the first product id string; any other type selects
                // the second.
                val pid: String = if (deviceType == 31) {
                    "5d9da380dabbcf81130925"
                } else {
                    "5d9da380dabbcf8ea34343"
                }
                Router.navigateToWifiRename(
                    this, wifiSsidInput, wifiPasswordInput, pid, smallImg, deviceType, true, 1
                )
            }
            R.id.wifi_list_iv -> loadWifiList()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key finishes the activity and is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) { finish() }
        return super.onKeyDown(keyCode, event)
    }

    override fun onLeftViewClick(v: View) { finish() }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        // On returning to the screen, the cursor is placed at the end of any existing password.
        if (pwdEdit != null && pwdEdit!!.text != null && pwdEdit!!.text.length > 0) {
            pwdEdit!!.setSelection(pwdEdit!!.text.length)
        }
    }

    override fun onRightViewClick(v: View) {
        X5WebLauncher.openGuidePage(currentActivity)
    }

    /**
     * This is delivered on the main thread and overwrites the name field with the picked network,
     * putting the cursor at its end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectWifiAccountMessageEvent(messageEvent: SelectWifiAccountEvent) {
        accountEdit!!.setText(messageEvent.account)
        accountEdit!!.setSelection(messageEvent.account.length)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * The field is cleared before it requests focus. If it was not already focused, the focus
     * listener then refills it with the current SSID, because it is now empty.
     */
    private fun showKeyboard() {
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (accountEdit != null) {
            accountEdit?.setText("")
            accountEdit?.isFocusableInTouchMode = true
            accountEdit?.requestFocus()
            inputManager.showSoftInput(accountEdit, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun observeFocusChange() {
        accountEdit?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val wifiName = ScreenUtils.getWifiSsid(currentActivity)!!
                // With no current SSID only the hint changes. The selection below uses the field's
                // own length, which is always valid.
                if (wifiName.isEmpty()) {
                    accountEdit?.hint = resources.getText(R.string.doorbell_WiFiAccountEmpty)
                } else if (accountEdit?.text.isNullOrEmpty()) {
                    accountEdit?.setText(wifiName)
                }
                accountEdit?.setSelection(accountEdit!!.text.length)
            } else {
                // On losing focus, the hint changes to the 2.4 GHz Wi-Fi prompt string.
                accountEdit?.hint = resources.getText(R.string.doorbell_config_24Gwifi)
            }
        }
    }

    private fun loadWifiList() {
        // WifiScanHelper gets two callbacks: the first one shows the keyboard on the name field,
        // and the second one receives the scan results for the picker.
        WifiScanHelper.checkGpsEnabled(this, {
            showKeyboard()
        }) { mScanResultList ->
            showWifiPicker(mScanResultList)
        }
    }

    private fun showWifiPicker(mScanResultList: List<ScanResult>) {
        val dialog = DialogHelper.instance
        // The trimmed current name is passed to the list dialog. The chosen name comes back as an
        // event, which is handled only while the activity is subscribed.
        val wifiSsid = accountEdit!!.text.toString().trim { it <= ' ' }
        dialog.createWifiListDialog(this, mScanResultList, wifiSsid) { name -> EventBus.getDefault().post(SelectWifiAccountEvent(name)) }
            .show()
    }
}
