/*
 * Collects a Wi-Fi network name and password and passes them on to the next setup step. Layout
 * init wires the views, keeps the next button dimmed and unclickable until the password field gets
 * text, asks for location permission to prefill the current SSID, and shows a tips dialog. The
 * name can come from the current connection, from a scan-list dialog whose choice returns as a
 * SelectWifiAccountEvent, or from the result of request code 1. The event only arrives while the
 * activity is registered with EventBus, between onStart and onStop. Tapping next rejects a blank
 * name or password and then hands both on with the launch flag and image extra.
 */
package com.bridarex.babyprotencent.activity

import android.content.Intent
import android.net.wifi.ScanResult
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.gyf.immersionbar.ImmersionBar
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.WifiScanHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.dialog.QrTipsDialog
import com.bridarex.device.dialog.DialogHelper
import com.bridarex.device.x5web.X5WebLauncher

import event.SelectWifiAccountEvent

import app.permission.PermissionHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @Description: WIFI密码输入界面
 */
class BabyProTencentConfigWifiActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, View.OnClickListener,
    TitleLayout.OnRightViewClickListener {

    private var accountInput : EditText?= null
    private var passwordInput : EditText?= null
    /**
     * FLAG_AROUT from the launch intent. It falls back to "BABYPRO" only when extras exist but
     * lack that key, and stays null when the intent has no extras.
     */
    private var aroutFlag: String? = null


    /**
     * 选择wifi触发键盘显示
     */
    private fun showAccountKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        accountInput?.let {
            // Clears the field before focusing it, so the user types a name from an empty field.
            // openWifiList passes this method as the first callback to
            // WifiScanHelper.checkGpsEnabled.
            it.setText("")
            //设置可获得焦点
            it.isFocusableInTouchMode = true
            it.requestFocus()
            //显示软键盘
            imm.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
        }


    }

    /**
     * Called from onPostInit.
     */
    private fun readIntentExtras(){
        if (null != intent &&  intent.extras != null){
            val bundle : Bundle ?= intent.extras
            aroutFlag = bundle?.getString("FLAG_AROUT", "BABYPRO")
        }
    }

    /**
     * With location permission granted, fills the name field with the current SSID, or shows an
     * empty-account hint when none is read. Without permission, only a hint is set and the field
     * is left as it was.
     */
    private fun checkWifiBand(){
        PermissionHelper.requestLocation(this) { result ->
            if (result) {
                val ssid: String = ScreenUtils.getWifiSsid(currentActivity)
                if (ssid.isEmpty()) {
                    if (accountInput != null)
                        accountInput!!.hint = resources.getText(R.string.doorbell_WiFiAccountEmpty)
                } else {

                    if (accountInput != null)
                        accountInput!!.setText(ssid)
                }

                // Puts the cursor after the filled SSID. An empty SSID gives position 0.
                accountInput?.setSelection(ssid.length)
            } else {
                if (accountInput != null)
                    accountInput!!.hint = resources.getText(R.string.doorbell_config_24Gwifi)
            }

        }

    }

    private fun openWifiList(){
        WifiScanHelper.checkGpsEnabled(this, {
            showAccountKeyboard()
        }) { list -> showWifiListDialog(list) }
    }


    private fun showWifiListDialog(list: List<ScanResult>){
        val wifi = DialogHelper.instance
        // trim with `it <= ' '` strips leading and trailing spaces and control characters. The
        // trimmed current name is given to the dialog along with the scan results.
        val ssid = accountInput!!.text.toString().trim { it <= ' ' }
        // A chosen network is posted as an event rather than set directly, and
        // onSelectWifiAccountMessageEvent applies it on the main thread.
        wifi.createWifiListDialog(this, list, ssid) { name -> EventBus.getDefault().post(SelectWifiAccountEvent(name)) }.show()
    }

    override fun getLayoutId(): Int = R.layout.babyprotencent_activity_wifi

    override fun onPostInit() {
        super.onPostInit()
        readIntentExtras()
    }

    override fun applyImmersionBar() {
        // Pan mode moves the window so the focused field stays visible above the keyboard instead
        // of resizing the layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.applyImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        this.currentActivity = this
        val config_wifi = findViewById<TitleLayout>(R.id.tl_wifi)
        accountInput = findViewById<EditText?>(R.id.et_wifi_account)
        passwordInput = findViewById<EditText?>(R.id.et_wifi_pwd)
        val next_step = findViewById<TextView>(R.id.tv_next_step)
        val wifi_list_iv: ImageView = findViewById(R.id.wifi_list_iv)
        config_wifi.setOnLeftViewClickListener(this)
        config_wifi.setOnRightViewClickListener(this)
        accountInput?.setOnClickListener(this)
        wifi_list_iv.setOnClickListener(this)
        next_step.setOnClickListener(this)
        next_step.alpha = 0.5f
        // Must follow setOnClickListener above, because setting a click listener makes the view
        // clickable again.
        next_step.isClickable=false
        // The watcher makes the button clickable and fully opaque once the password has text.
        passwordInput?.addTextChangedListener(WifiAccountTextWatcher(next_step))
        checkWifiBand()
        QrTipsDialog().show(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 1 that carry extras are applied. Missing name or password
        // keys become "", which clears that field.
        if (data != null && data.extras != null && requestCode == 1) {
            val wifiName = data.extras!!.getString("wifiName", "")
            val wifiPwd = data.extras!!.getString("wifiPwd", "")
            accountInput!!.setText(wifiName)
            accountInput!!.setSelection(wifiName.length)
            passwordInput!!.setText(wifiPwd)
            passwordInput!!.setSelection(wifiPwd.length)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_next_step -> {
                // Validation uses trimmed text, so "   " is rejected as empty.
                var ssid1 = accountInput!!.text.toString().trim { it <= ' ' }
                if (TextUtils.isEmpty(ssid1)) {
                    ToastUtil.showDefault(
                        currentActivity,
                        getString(R.string.doorbell_WiFiAccountEmpty)
                    )
                    return
                }
                var pwd1 = passwordInput!!.text.toString().trim { it <= ' ' }
                if (TextUtils.isEmpty(pwd1)) {
                    ToastUtil.showDefault(currentActivity, getString(R.string.doorbell_passWordEmpty))
                    return
                }
                // The untrimmed password is what gets sent. For example, " ab " passes the check
                // and is forwarded with its spaces.
                pwd1 = passwordInput!!.text.toString()
                passwordInput!!.setText(pwd1)
                // Read at click time from the launch intent, so it is null when the extra is
                // absent.
                val s2 = intent.getStringExtra("smallImg")
                // The account is also sent untrimmed, as typed.
                Router.navigateToWifiRename(this, accountInput!!.text.toString(), pwd1, aroutFlag,s2, 32, true, 1)
            }
            R.id.wifi_list_iv ->{
                //打开wifi列表
                openWifiList()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The activity is finished here, and the key is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onLeftViewClick(v: View) {
        finish()
    }

    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)
        // Moves the cursor to the end of any existing password, for example one restored from the
        // request-code-1 result.
        if (passwordInput != null && passwordInput!!.text != null && passwordInput!!.text.length > 0) {
            passwordInput!!.setSelection(passwordInput!!.text.length)
        }
    }

    override fun onRightViewClick(v: View) {
        X5WebLauncher.openGuidePage(currentActivity)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectWifiAccountMessageEvent(messageEvent: SelectWifiAccountEvent) {
        accountInput!!.setText(messageEvent.wifiAccount)
        accountInput!!.setSelection(messageEvent.wifiAccount.length)
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop. Events posted while the activity is stopped are not
        // received here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
}
