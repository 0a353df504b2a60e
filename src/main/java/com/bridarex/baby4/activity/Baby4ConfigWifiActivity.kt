/*
 * Collects the Wi-Fi name and password for a device setup flow and hands them to
 * Router.navigateToWifiRename. On layout init it requests location permission, then fills the name
 * with the current SSID or shows a hint. The name can also come from the scan dialog, or from
 * onActivityResult with request code 1. The dialog's pick travels as a SelectWifiAccountEvent
 * through EventBus to onSelectWifiAccountMessageEvent. The next button starts dimmed until
 * ButtonEnableWatcher sees password text, and onClick still checks both fields before navigating.
 */
package com.bridarex.baby4.activity

import android.content.Intent
import android.net.wifi.ScanResult
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby4.R
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.WifiScanHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.dialog.QrTipsDialog
import com.bridarex.device.dialog.DialogHelper
import com.bridarex.device.x5web.X5WebLauncher
import org.greenrobot.eventbus.ThreadMode
import event.SelectWifiAccountEvent
import org.greenrobot.eventbus.EventBus
import app.permission.PermissionHelper
import org.greenrobot.eventbus.Subscribe

class Baby4ConfigWifiActivity : BaseActivity2(), View.OnClickListener {
    /**
     * Both inputs are bound in onLayoutInit, and the !! uses elsewhere assume it has already run.
     */
    private var accountInput: EditText? = null
    private var passwordInput: EditText? = null

    /**
     * 显示WIFI列表弹窗
     */
    private fun showWifiListDialog(wifiList: List<ScanResult?>) {
        // Null scan entries are dropped first. The current name goes to the dialog with every
        // character up to space trimmed from both ends, which covers whitespace and control
        // characters. The chosen name is posted as an event rather than set here, and arrives in
        // onSelectWifiAccountMessageEvent.
        DialogHelper.instance
            .createWifiListDialog(
                this@Baby4ConfigWifiActivity,
                wifiList.filterNotNull(),
                accountInput!!.text.toString().trim { it <= ' ' }) { name -> EventBus.getDefault().post(SelectWifiAccountEvent(name)) }
            .show()
    }


    /**
     * 显示软键盘
     */
    private fun showSoftKeyboard() {
        val imm =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Clears any filled-in name and makes the field focusable in touch mode before requesting
        // focus, so the implicit keyboard request has a focused view to attach to.
        accountInput?.apply {
            setText("")
            isFocusableInTouchMode = true
            requestFocus()
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun checkLocationPermission() {
        PermissionHelper.requestLocation(this) {
            if (it) {
                // Read only after permission is granted; currentActivity must already be set,
                // which onLayoutInit does before calling here.
                val ssid = ScreenUtils.getWifiSsid(currentActivity)
                if (ssid.isEmpty()) {
                    accountInput?.setHint(resources.getText(R.string.doorbell_WiFiAccountEmpty))
                } else {
                    accountInput?.setText(ssid)
                }
                // Moves the cursor to the end: position 0 for an empty SSID, position 4 for
                // "Home".
                accountInput?.setSelection(ssid.length)
            } else {
                // A denied request leaves the text untouched and only swaps the hint.
                accountInput?.setHint(resources.getText(R.string.doorbell_config_24Gwifi))
            }
        }
    }

    private fun scanWifiList() {
        // The first callback clears the name and opens the keyboard for typing, and the second
        // receives the scan list and shows the picker.
        WifiScanHelper.checkGpsEnabled(
            this,
            { showSoftKeyboard() },
            {
                showWifiListDialog(it)
            }
        )
    }


    override fun getLayoutId(): Int = R.layout.baby4_activity_wifi

    override fun applyImmersionBar() {
        // Pan mode shifts the window so the focused field stays visible above the keyboard instead
        // of resizing the layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.applyImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .init()
    }

    /**
     * 布局初始化方法，完成视图元素与数据的绑定、事件的初始化
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        // Set first because checkLocationPermission, the title's guide link and the toasts in
        // onClick all read currentActivity.
        currentActivity = this
        val mTitleLayout =
            findViewById<TitleLayout>(R.id.tl_wifi)
        accountInput = findViewById(R.id.et_wifi_account)
        passwordInput = findViewById(R.id.et_wifi_pwd)
        val tvNextSetep = findViewById<TextView>(R.id.tv_next_step)
        val mWifilistIv = findViewById<ImageView>(R.id.wifi_list_iv)
        mTitleLayout.setOnLeftViewClickListener { finish() }
        mTitleLayout.setOnRightViewClickListener { X5WebLauncher.openGuidePage(currentActivity) }
        accountInput?.setOnClickListener(this)
        mWifilistIv.setOnClickListener(this)
        tvNextSetep.setOnClickListener(this)
        // Disabled only after setOnClickListener, because that call makes a view clickable; in the
        // reverse order, next would be active from the start.
        tvNextSetep.alpha = 0.5f
        tvNextSetep.isClickable = false
        // Only the password drives the button; an empty name is caught in onClick instead.
        passwordInput?.addTextChangedListener(ButtonEnableWatcher(tvNextSetep))
        checkLocationPermission()
        QrTipsDialog().show(this)
    }


    /**
     * Kept true because the list dialog's selection reaches this activity only as an EventBus
     * event.
     */
    override fun needEventBus(): Boolean {
        return true
    }

    /**
     * 当前页面跳转时的回掉方法
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1 with extras is handled. Missing keys default to empty strings, and
        // each field's cursor moves to the end of the restored text.
        if (data != null && data.extras != null) {
            if (requestCode == 1) {
                val account = data.extras!!.getString("wifiName", "")
                val password = data.extras!!.getString("wifiPwd", "")
                accountInput!!.apply {
                    setText(account)
                    setSelection(account.length)
                }
                passwordInput!!.apply {
                    setText(password)
                    setSelection(password.length)
                }
            }
        }
    }

    /**
     * 界面点击事件
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_next_step -> {
                val pwd = passwordInput!!.text.toString()
                val account = accountInput!!.text.toString()
                // The name is checked before the password, so with both empty only the name toast
                // appears; each failed check returns without navigating.
                if (account.isEmpty()) {
                    ToastUtil.showDefault(
                        currentActivity,
                        getString(R.string.doorbell_WiFiAccountEmpty)
                    )
                    return
                }
                if (pwd.isEmpty()) {
                    ToastUtil.showDefault(currentActivity, getString(R.string.doorbell_passWordEmpty))
                    return
                }

                passwordInput!!.setText(pwd)
                // This is null when the launching intent carried no smallImg extra, and it is
                // passed on as is.
                val imgAddress = intent.getStringExtra("smallImg")
                Router.navigateToWifiRename(
                    this@Baby4ConfigWifiActivity,
                    account,
                    pwd,
                    "BABY4_TENCENT", imgAddress,
                    37,
                    true,
                    1
                )
            }

            R.id.wifi_list_iv -> {
                scanWifiList()
            }

            else -> {}
        }
    }

    /**
     * 按下返回键时的回调
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back finishes the activity, and the key event is still handed to the base
        // implementation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Puts the password cursor at its end on every resume, skipping an empty field.
        if (passwordInput != null) {
            if (passwordInput!!.text != null && passwordInput!!.text.isNotEmpty()) {
                passwordInput!!.setSelection(passwordInput!!.text.length)
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectWifiAccountMessageEvent(messageEvent: SelectWifiAccountEvent) {
        // The subscription runs on the main thread, so the EditText is updated directly, and the
        // cursor lands after the chosen name.
        accountInput!!.setText(messageEvent.wifiAccount)
        accountInput!!.setSelection(messageEvent.wifiAccount.length)
    }

}
