/*
 * Collects the Wi-Fi name and password for setting up a baby camera and passes them to
 * Router.navigateToWifiRename, together with the route flag and the smallImg extra. The name can
 * come from three places: the phone's current Wi-Fi once location permission is granted, a
 * scan-list dialog whose pick is posted as a SelectWifiAccountEvent and received back while the
 * screen is started, or a result with request code 1 that also carries a password. The next-step
 * button starts dimmed and turns active once the password field gets text. onClick still checks
 * both fields before navigating.
 */
package com.bridarex.baby3.activity

import android.content.Intent
import android.net.wifi.ScanResult
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import transformation.PasswordMaskMethod
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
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

class Baby3ConfigWifiActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener,
    View.OnClickListener, TitleLayout.OnRightViewClickListener {

    private var ssidInput: EditText? = null
    private var pwdInput: EditText? = null

    private var pwdToggle: CheckBox? = null

    /**
     * Value of the FLAG_AROUT extra, read in onPostInit. It stays null when the intent has no
     * extras and is forwarded to the router unchanged.
     */
    private var routeFlag: String? = null

    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_wifi
    }

    override fun onPostInit() {
        super.onPostInit()
        readExtras()
    }

    override fun applyImmersionBar() {
        // ADJUST_PAN shifts the window instead of resizing it when the keyboard opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        ImmersionBar
            .with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        currentActivity = this
        val titleLayout = findViewById<TitleLayout>(R.id.tl_wifi)
        ssidInput = findViewById(R.id.et_wifi_account)
        pwdInput = findViewById(R.id.et_wifi_pwd)
        val tvNextStep = findViewById<TextView>(R.id.tv_next_step)
        val ivWifiList = findViewById<ImageView>(R.id.wifi_list_iv)

        pwdToggle = findViewById(R.id.pwd_see_cb)
        pwdToggle?.setOnClickListener(this)

        titleLayout.setOnLeftViewClickListener(this)
        titleLayout.setOnRightViewClickListener(this)

        ssidInput?.setOnClickListener(this)
        ivWifiList.setOnClickListener(this)
        tvNextStep.setOnClickListener(this)
        // Starts disabled; NextStepWatcher enables it on the first non-empty password change.
        tvNextStep.alpha = 0.5f
        tvNextStep.isClickable = false

        pwdInput?.addTextChangedListener(NextStepWatcher(tvNextStep))

        checkWifiPermission()

        // The tips dialog is shown every time the layout is initialised.
        QrTipsDialog().show(this)
    }
    /**
     * Only ever enables the button: clearing the password again leaves it active, which is why
     * onClick checks for an empty password again.
     */
    private class NextStepWatcher(private val view :TextView): TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (s.isNotEmpty()) {
                view.isClickable = true
                view.alpha = 1f
            }
        }
        override fun afterTextChanged(s: Editable) {}
    }
    /**
     * Clears the Wi-Fi name and opens the keyboard on it for manual entry. It is passed as the
     * first callback of WifiScanHelper.checkGpsEnabled, while scan results go to the second.
     */
    private fun showSoftKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        ssidInput?.let {
            it.setText("")
            it.isFocusableInTouchMode = true
            it.requestFocus()
            inputMethodManager.showSoftInput(it, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun finish() {
        // Every path that closes this screen through finish returns RESULT_OK with an empty
        // Intent.
        setResult(RESULT_OK, Intent())
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent != null && intent.extras != null) {
            // Fills both fields from the wifiName and wifiPwd extras, which default to empty
            // strings, and puts each cursor at the end of its text.
            if (requestCode == 1 ) {
                val wifiName = intent.extras!!.getString("wifiName", "")
                val pwd = intent.extras!!.getString("wifiPwd", "")
                ssidInput!!.setText(wifiName)
                ssidInput!!.setSelection(wifiName.length)
                pwdInput!!.setText(pwd)
                pwdInput!!.setSelection(pwd.length)
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_next_step -> {
                // Trimming removes spaces and control characters, so a name made only of spaces
                // counts as empty and shows the empty-account toast.
                if (TextUtils.isEmpty(
                        ssidInput!!.text.toString().trim { it <= ' ' }
                    )
                ) {
                    ToastUtil.showDefault(
                        currentActivity,
                        getString(R.string.doorbell_WiFiAccountEmpty)
                    )
                    return
                }
                if (TextUtils.isEmpty(pwdInput!!.text.toString().trim { it <= ' ' })) {
                    ToastUtil.showDefault(
                        currentActivity,
                        getString(R.string.doorbell_passWordEmpty)
                    )
                    return
                }
                // The untrimmed password text, so any spaces the user typed are passed on unchanged.
                val password = pwdInput!!.text.toString()
                pwdInput!!.setText(password)
                // Null when the starting intent has no smallImg extra; it is passed on as is.
                val smallImg = intent.getStringExtra("smallImg")
                Router.navigateToWifiRename(
                    this,
                    ssidInput!!.text.toString(),
                    password,
                    routeFlag,
                    smallImg,
                    33,
                    true,
                    1
                )
            }

            R.id.wifi_list_iv -> {
                scanWifi()
            }

            R.id.pwd_see_cb -> {
                // When checked the password shows in plain text; when unchecked PasswordMaskMethod
                // masks it.
                if (pwdToggle!!.isChecked) {
                    pwdInput!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    pwdInput!!.transformationMethod = PasswordMaskMethod()
                }
                // The cursor goes to the trimmed length: for "abc  " it lands at 3, before the
                // trailing spaces.
                pwdInput!!.setSelection(pwdInput!!.text.toString().trim { it <= ' ' }.length)
            }

            else -> {}
        }
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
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
        Baby3App.setCurrentActivity(this)
        // 设置光标的位置在 pwdInput 内容的最后面
        pwdInput?.let {
            // Empty text leaves the cursor untouched.
            if (it.text != null && it.text.isNotEmpty()) {
                it.setSelection(it.text.length)
            }
        }

    }

    override fun onRightViewClick(v: View) {
        X5WebLauncher.openGuidePage(currentActivity)
    }
    /**
     * Receives the name picked in the scan-list dialog on the main thread, but only between
     * onStart and onStop, while this activity is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectWifiAccountMessageEvent(event: SelectWifiAccountEvent) {
        ssidInput!!.setText(event.wifiAccount)
        ssidInput!!.setSelection(event.wifiAccount.length)
    }
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
    private fun readExtras() {
        if (intent != null && intent.extras != null) {
            // A missing FLAG_AROUT key gives an empty string rather than null.
            routeFlag = intent.extras!!.getString("FLAG_AROUT", "")
        }
    }

    // -------- Permissions & wifi --------
    private fun checkWifiPermission() {
        PermissionHelper.requestLocation(this) { granted ->
            if (granted) {
                // Non-null assertion: a null SSID from ScreenUtils throws here. An empty one
                // leaves the field with the doorbell_config_24Gwifi hint instead of text.
                val current = ScreenUtils.getWifiSsid(currentActivity)!!
                if (current.isEmpty()) {
                    ssidInput?.setHint(resources.getText(R.string.doorbell_config_24Gwifi))
                } else {
                    ssidInput?.setText(current)
                }
                // Moves the cursor to the end of the filled name, or to 0 when the name is empty.
                current.length.let { ssidInput?.setSelection(it) }
            } else {
                // Refused permission leaves the field's text unchanged and only sets the hint.
                ssidInput?.setHint(resources.getText(R.string.doorbell_config_24Gwifi))
            }
        }
    }

    private fun scanWifi() {
        WifiScanHelper.checkGpsEnabled(this, { showSoftKeyboard() }, { results ->
            showWifiListDialog(results)
        })
    }

    private fun showWifiListDialog(results: List<ScanResult>) {
        val dialog = DialogHelper.instance
        // The current trimmed name is handed to the dialog together with the scan results.
        val hotName = ssidInput!!.text.toString().trim { it <= ' ' }
        // A picked name is not written into the field here; it goes out as a
        // SelectWifiAccountEvent and onSelectWifiAccountMessageEvent applies it.
        dialog.createWifiListDialog(this, results, hotName) { name -> EventBus.getDefault().post(SelectWifiAccountEvent(name)) }.show()
    }
}
