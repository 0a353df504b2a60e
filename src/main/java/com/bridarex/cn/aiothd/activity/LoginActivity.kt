/*
 * Runs the sign-in screen: it checks the entered account and password, calls the login service,
 * and on success stores the user profile and opens the main screen. Before each request two
 * lockouts held in MMKV are checked: a password retry count whose keys are rebuilt from the
 * username text, and one shared account error count. Each lockout starts after five failures and
 * lasts ten minutes. initData relies on the views found in initView, restores the last account,
 * clears cached session state and adds watchers that enable the login button only when both fields
 * hold non-blank text. A response asking for extra verification opens AuthActivity, whose returned
 * data goes through the same success path as a direct login.
 */
package com.bridarex.cn.aiothd.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import cn.jpush.android.api.JPushInterface

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.CrashReportHelper
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.PasswordUtils
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.widget.ClearEditText
import com.bridarex.cn.aiothd.R
import com.bridarex.login_auth.activity.AuthActivity
import com.bridarex.login_auth.data.LoginData
import com.bridarex.login_auth.data.LoginUserData
import com.bridarex.login_auth.http.CaptchaType
import com.bridarex.login_auth.http.HttpUtils
import com.bridarex.vip.manager.DataUtils
import com.bridarex.widget.provider.NavigationWidget
import com.landador.obvera.R.anim
import com.tencent.mmkv.MMKV

import app.config.ServerConfig
import app.dialog.LoadingManager
import app.reminder.EmptyMarker
import app.reminder.EnabledSetting

import com.bridarex.device.x5web.X5WebLauncher

import transformation.PasswordMaskMethod

import device.DeviceTypeChecker

import obmetix.ObmeTixFiles

import org.greenrobot.eventbus.EventBus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.Locale

import kotlin.math.ceil
import kotlin.time.Duration.Companion.milliseconds

/**
 * Handles clicks for every clickable view on the screen itself, routing them by view id in
 * onClick.
 */
@Route(path = "/app/LoginActivity")
class LoginActivity: BaseActivity2(), View.OnClickListener {

    var usernameInput: ClearEditText? = null
    var passwordInput: ClearEditText? = null
    var loginButton: TextView? = null
    var versionView: TextView? = null
    var pwdSeeCheckBox: CheckBox? = null
    /**
     * Follows the agreement checkbox; login is refused while it is false, and its value is saved
     * with the profile on success.
     */
    var agreePrivacy = false
    /**
     * Receives the result of AuthActivity, which is launched when the server asks for further
     * verification.
     */
    var loginLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Push registration id read from preferences at start and refreshed from JPush just before
     * each request.
     */
    var pushToken = ""

    /**
     * These unsuffixed names are replaced in initData by keys for the restored username, and
     * then follow the username field as it changes.
     */
    var retryTimesKey = "login_retry_times"
    var retryLastKey = "login_retry_last"
    var retryDisableKey = "login_retry_disable"

    /**
     * Called on server code 500613. If the stored count is missing it reads as 0. After
     * checkPasswordLock has reset it to 5, failures count it down 4, 3, 2, 1, each with a toast
     * showing the tries left. The fifth failure meets t == 1 and locks instead.
     */
    private fun handleRetry() {
        val t = MMKV.defaultMMKV().decodeInt(retryTimesKey, 0)
        if (t == 1) {
            MMKV.defaultMMKV().encode(retryDisableKey, true)
            MMKV.defaultMMKV().encode(retryLastKey, System.currentTimeMillis())
        }
        // The lock flag and timestamp are written first, so checkPasswordLock sees an elapsed time
        // near 0 and shows the full ten-minute lock message.
        if (t == 1) {
            checkPasswordLock()
        } else {
            val times = t - 1
            val tips = String.format(Locale.getDefault(), resources.getString(R.string.service_cccount_password_error_retry), times)
            ToastUtil.showCenter(this@LoginActivity, tips)
            // Refreshing the timestamp on each failure restarts the window, so failures count
            // toward one lock only while they come less than ten minutes apart.
            MMKV.defaultMMKV().encode(retryLastKey, System.currentTimeMillis())
            MMKV.defaultMMKV().encode(retryTimesKey, times)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun isFullScreen(): Boolean {
        return false
    }

    override fun initData() {
        super.initData()
        pushToken = SpUtils.getString(this@LoginActivity, "jpush_regist_id")
        restoreUsername()
        // The watchers are not added yet, so the setText in restoreUsername does not fire them;
        // the retry keys are therefore built here from the restored name.
        applyRetryKeys(usernameInput?.text ?: "")
        clearCache()
        // The button starts disabled even when a username was restored, and stays so until a
        // watcher fires on an edit to either field.
        loginButton?.isEnabled = false
        loginButton?.isClickable = false
        loginButton?.isFocusable = false
        setupTextWatchers()
        if (versionView != null) {
            val versionName = ScreenUtils.getAppVersionName()
            val versionCode = ScreenUtils.getAppVersionCode()
            val version = "版本：V$versionName($versionCode)"
            versionView!!.text = "$version"
        }
    }

    override fun initView() {
        super.initView()
        this@LoginActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        // AuthActivity returns the login response as JSON under the "LoginData" extra; an empty or
        // missing result is ignored.
        loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            val data = result?.data?.getStringExtra("LoginData")
            if (!data.isNullOrEmpty()) {
                val loginData = Gson().fromJson(data, LoginData::class.java).data
                onLoginSuccess(loginData)
            }
        }
        usernameInput = findViewById(R.id.username)
        usernameInput?.hint = resources.getString(R.string.home_login_email)
        passwordInput = findViewById(R.id.pwd)
        passwordInput?.hint = resources.getString(R.string.home_login_psd)
        loginButton = findViewById(R.id.login)
        versionView = findViewById(R.id.appVersionView)
        val registUserButton = findViewById<TextView>(R.id.regist)
        val resetPasswordButton = findViewById<TextView>(R.id.findpwd)
        val termsLink = findViewById<TextView>(R.id.tv_Agreement)
        val privacyLink = findViewById<TextView>(R.id.tv_Privacy)
        pwdSeeCheckBox = findViewById(R.id.pwd_see_cb)
        val agreeCheckBox = findViewById<CheckBox>(R.id.box_agree)
        // The password starts masked; onClick swaps between this and plain text when the eye
        // checkbox is toggled.
        passwordInput?.transformationMethod = PasswordMaskMethod()
        // Clearing the username field with its clear control also wipes the stored "USERNAME"
        // preference.
        usernameInput?.setClearNotifyEvent {
            SpUtils.putString(
                this, "USERNAME", null
            )
        }
        loginButton?.setOnClickListener(this)
        termsLink.setOnClickListener(this)
        privacyLink.setOnClickListener(this)
        registUserButton.setOnClickListener(this)
        resetPasswordButton.setOnClickListener(this)
        pwdSeeCheckBox?.setOnClickListener(this)
        agreeCheckBox.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean -> agreePrivacy = isChecked }
    }

    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.login) {
            attemptLogin()
        } else if (id == R.id.regist) {
            val bundle = Bundle()
            bundle.putInt("TYPE", CaptchaType.REGISTER.type)
            ActivityNavigator.navigate(this, SignInActivity::class.java, bundle)
        } else if (id == R.id.findpwd) {
            val bundle1 = Bundle()
            bundle1.putInt("TYPE", CaptchaType.CHANGE.type)
            ActivityNavigator.navigate(this, SignInActivity::class.java, bundle1)
        } else if (id == R.id.tv_Agreement) {
            X5WebLauncher.openAgreement(this)
        } else if (id == R.id.tv_Privacy) {
            X5WebLauncher.openPrivacy(this)
        } else if (id == R.id.pwd_see_cb) {
            // Checked shows the password as plain text, and unchecked masks it again.
            if (pwdSeeCheckBox != null && pwdSeeCheckBox!!.isChecked) {
                passwordInput?.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                passwordInput?.transformationMethod = PasswordMaskMethod()
            }
            if (passwordInput != null) {
                // Swapping the transformation method can move the cursor, so it is set to the
                // length of the trimmed text. That is the end unless the text ends in whitespace.
                passwordInput!!.setSelection(passwordInput!!.text.toString().trim { it <= ' ' }.length)
            }
        }
    }

    private fun restoreUsername() {
        // Fills the username field from the stored "PHONE" value, which onLoginSuccess writes.
        usernameInput?.setText(SpUtils.getString(this, "PHONE"))
    }

    private fun isInputValid(): Boolean {
        // Both fields must be non-empty after trimming characters up to and including space. For
        // example, a password of three spaces fails this check.
        val username = usernameInput?.text.toString().trim { it <= ' ' }
        val password = passwordInput?.text.toString().trim { it <= ' ' }
        return username.isNotEmpty() && password.isNotEmpty()
    }

    private fun clearCache() {
        Glide.get(this).clearMemory()
        // Glide clears its memory cache on the main thread, but its disk cache must be cleared off
        // the main thread, hence the IO launch.
        lifecycleScope.launch(Dispatchers.IO) { Glide.get(this@LoginActivity).clearDiskCache() }
        // Resets device and file helpers to fixed starting values so nothing from an earlier
        // session carries over.
        DeviceDbUtils.clearAll(this)
        ObmeTixFiles.setKey("##-1")
        ObmeTixFiles.setPath("")
        ObmeTixFiles.setSyncEnabled(true)
        DeviceTypeChecker.setDeviceType(0)
        DataUtils.setCurrent("", false)
    }

    // The account stays locked for ten minutes once its error count has run out
    fun checkAccountLockout(): Boolean {
        val canTry: Boolean
        val accountLastTime = MMKV.defaultMMKV().decodeLong("login_account_error_last", 0L)
        // A stamp of 0 makes the elapsed time huge, so no lock applies until
        // decreaseAccountErrorTimes stamps a time.
        if (System.currentTimeMillis() - accountLastTime < 600000L) {
            val accountLeftTime = 600000L - (System.currentTimeMillis() - accountLastTime)
            // Remaining time is rounded up to whole minutes. For example, 150000 ms elapsed leaves
            // 450000 ms, which is 7.5 minutes and shows as 8.
            val Min2 = ceil((accountLeftTime / (1000 * 60.0f))).toInt()
            val tips = String.format(Locale.getDefault(), resources.getString(R.string.service_account_error_tips), 5, Min2)
            ToastUtil.showCenter(this@LoginActivity, tips)
            canTry = false
        } else {
            canTry = true
            MMKV.defaultMMKV().encode("login_account_error_last", 0L)
            // Once a past lock has expired, the stamp is cleared and the count is restored to 5;
            // with no past lock, only the stamp is rewritten.
            if (accountLastTime > 0) {
                MMKV.defaultMMKV().encode("login_account_error_times", 5)
            }
        }
        return canTry
    }

    /**
     * Reads the keys for the current username, so the result follows whatever account is typed at
     * the moment of the call.
     */
    fun checkPasswordLock(): Boolean {
        val canTry: Boolean
        val passwordLastTime = MMKV.defaultMMKV().decodeLong(retryLastKey, 0L)
        val passwordDisable = MMKV.defaultMMKV().decodeBool(retryDisableKey)
        val passwordElapsed = System.currentTimeMillis() - passwordLastTime
        // Within ten minutes of the last failure, only the disable flag decides; below five
        // failures the user may still try.
        if (passwordElapsed < 600000L) {
            if (passwordDisable) {
                val min1 = ceil((600000L - passwordElapsed) / (1000 * 60.0f)).toInt()
                val tips1 = String.format(Locale.getDefault(), resources.getString(R.string.service_cccount_password_error_tips), 5, min1)
                ToastUtil.showCenter(this@LoginActivity, tips1)
                canTry = false
            } else {
                canTry = true
            }
        } else {
            canTry = true
            // After the window expires, the count returns to 5 and the flag clears. This is also
            // how a first-ever attempt gets its starting count of 5.
            resetRetryState()
        }
        return canTry
    }

    /**
     * The checks run in a fixed order: password lock, then account lock, then agreement, then
     * password characters. A failed check returns at once with its own toast and sends no request.
     */
    private fun attemptLogin() {
        if (!checkPasswordLock()) return
        if (!checkAccountLockout()) return
        if (!agreePrivacy) {
            ToastUtil.showBottom2(this@LoginActivity, resources.getString(R.string.agreen_agreement))
            return
        }
        val username = usernameInput?.text.toString().trim { it <= ' ' }
        val password = passwordInput?.text.toString().trim { it <= ' ' }
        // The symbols are tested in the order listed and the first match is named. For "a#b&", "&"
        // is reported, because it is tested first. If the check flags some other character, the
        // message is empty.
        if (PasswordUtils.hasSpecialChars(password)) {
            val errorMessageFormat = resources.getString(R.string.password_special_symbols_are_not_allowed)
            var errorMessage = ""
            errorMessage = if (password.contains("&")) {
                String.format(errorMessageFormat, "&")
            } else if (password.contains("#")) {
                String.format(errorMessageFormat, "#")
            } else if (password.contains("=")) {
                String.format(errorMessageFormat, "=")
            } else if (password.contains("/")) {
                String.format(errorMessageFormat, "/")
            } else if (password.contains("\\")) {
                String.format(errorMessageFormat, "\\")
            } else if (password.contains("*")) {
                String.format(errorMessageFormat, "*")
            } else if (password.contains("%")) {
                String.format(errorMessageFormat, "%")
            } else if (password.contains("$")) {
                String.format(errorMessageFormat, "$")
            } else if (password.contains("?")) {
                String.format(errorMessageFormat, "?")
            } else {
                ""
            }
            ToastUtil.showBottom2(this@LoginActivity, errorMessage)
            return
        }
        LoadingManager.getInstance()
            .showLoading(getString(R.string.dialog_login_loading))
            .show(this@LoginActivity)
        // Saved under the same key initData reads, so the next start has the latest id.
        pushToken = JPushInterface.getRegistrationID(this@LoginActivity)
        SpUtils.putString(this, "jpush_regist_id", pushToken)

        HttpUtils.login(this, username, password, pushToken, "", { response ->
            LoadingManager.getInstance().dismiss()
            var loginResponse: LoginData? = null
            loginResponse = try {
                Gson().fromJson(response, LoginData::class.java)
            } catch (_: Exception) {
                null
            }
            if (loginResponse != null) {
                // A code of 1 means success; any other value is a server code.
                if (loginResponse.is_success == 1) {
                    onLoginSuccess(loginResponse.data)
                } else {
                    when (loginResponse.is_success) {
                        // Account-level error: this is counted toward the shared five-failure
                        // lock.
                        500612 -> {
                            ToastUtil.showErrorCode(this@LoginActivity, loginResponse.is_success)
                            decreaseAccountErrorTimes()
                        }
                        // Wrong password: this is counted against the retry keys for the typed
                        // username.
                        500613 -> handleRetry()
                        // Verification needed: the credentials and push id are passed on so
                        // AuthActivity can finish the login and return its result to
                        // loginLauncher.
                        500616 -> {
                            val goToAuth = Bundle()
                            goToAuth.putString("phone", username)
                            goToAuth.putString("password", password)
                            goToAuth.putString("pushToken", pushToken)
                            val intent = Intent(this@LoginActivity, AuthActivity::class.java)
                            intent.putExtras(goToAuth)
                            loginLauncher?.launch(intent)
                        }
                        else -> ToastUtil.showErrorCode(this@LoginActivity, loginResponse.is_success)
                    }
                }
            } else {
                // A body that is not valid login JSON is shown to the user as raw text.
                ToastUtil.showCenter(this@LoginActivity, response)
            }
        }, {
            // The second callback only closes the loading dialog.
            LoadingManager.getInstance().dismiss()
        })
    }

    private fun setupTextWatchers() {
        usernameInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Both watchers apply the same rule. The button's enabled, clickable and focusable
                // state and its opacity are recomputed after every edit, with half opacity while
                // the input is invalid.
                lifecycleScope.launch(Dispatchers.Main) {
                    loginButton?.isEnabled = isInputValid()
                    loginButton?.isClickable = isInputValid()
                    loginButton?.isFocusable = isInputValid()
                    loginButton?.setAlpha(if (isInputValid()) 1.0f else 0.5f)
                }
            }

            // Retry keys are kept per entered account
            override fun afterTextChanged(s: Editable) {
                // The trimmed text is used, as for the login request itself.
                applyRetryKeys(s)
            }
        })
        passwordInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                lifecycleScope.launch(Dispatchers.Main) {
                    loginButton?.isClickable = isInputValid()
                    loginButton?.isFocusable = isInputValid()
                    loginButton?.isEnabled = isInputValid()
                    loginButton?.setAlpha(if (isInputValid()) 1.0f else 0.5f)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * Reached from a direct login or from AuthActivity's result. Both lockouts are cleared before
     * the profile is stored.
     */
    private fun onLoginSuccess(loginData: LoginUserData) {
        resetRetryState()
        resetAccountErrors()

        val img = loginData.img
        if (!img.isNullOrEmpty()) {
            // Drop the query part of the avatar address
            SpUtils.putString(this@LoginActivity, "HEAD", if (img.contains("?")) img.substringBefore("?") else img)
        }
        SpUtils.putString(this@LoginActivity, "USERNAME", loginData.userName)
        SpUtils.putString(this@LoginActivity, "PHONE", loginData.phone)
        SpUtils.putString(this@LoginActivity, "USERUID", loginData.userId)
        SpUtils.putBoolean(this@LoginActivity, "IS_AGREE_PRIVACY", agreePrivacy)
        // Two events are posted on the default EventBus for other screens to react to the new
        // session.
        EventBus.getDefault().post(EmptyMarker())
        EventBus.getDefault().post(EnabledSetting(false))
        CrashReportHelper.setServerUser(this@LoginActivity, ServerConfig.baseUrl, loginData.userId.toString())
        // After a 500 ms delay on the main thread, the app moves on; lifecycleScope drops this if
        // the activity is destroyed first.
        lifecycleScope.launch(context = Dispatchers.Main) {
            delay(500.milliseconds)
            goToMain()
        }
    }

    /**
     * Restores the shared account counter to its full five tries with no lock stamp.
     */
    private fun resetAccountErrors() {
        MMKV.defaultMMKV().encode("login_account_error_last", 0L)
        MMKV.defaultMMKV().encode("login_account_error_times", 5)
    }

    /**
     * Leaves the timestamp in place; with the flag false, checkPasswordLock allows tries even
     * inside the window.
     */
    private fun resetRetryState() {
        MMKV.defaultMMKV().encode(retryTimesKey, 5)
        MMKV.defaultMMKV().encode(retryDisableKey, false)
    }

    /**
     * Whitespace is trimmed so the keys match the trimmed username sent to the server. For
     * example, " bob " gives "login_retry_times_bob".
     */
    private fun applyRetryKeys(s: CharSequence) {
        val name = s.toString().trim { it <= ' ' }
        retryTimesKey = "login_retry_times_${name}"
        retryLastKey = "login_retry_last_${name}"
        retryDisableKey = "login_retry_disable_${name}"
    }

    /**
     * Counts down from 5. Only when the count reaches exactly 0 is the time stamped that starts
     * checkAccountLockout's ten-minute lock.
     */
    private fun decreaseAccountErrorTimes() {
        val t = MMKV.defaultMMKV().decodeInt("login_account_error_times", 5)
        MMKV.defaultMMKV().encode("login_account_error_times", t - 1)
        if (t - 1 == 0) {
            MMKV.defaultMMKV().encode("login_account_error_last", System.currentTimeMillis())
        }
    }

    /**
     * Starts the STS fetch, opens the main screen with a slide transition, and finishes this
     * screen so Back does not return to it.
     */
    private fun goToMain() {
        OssUtils.fetchStsData()
        ARouter.getInstance().build("/app/MainActivity").withTransition(
                anim.push_left_in, anim.push_left_out
            ).navigation()
        finish()
    }

    /**
     * The loading dialog is closed so it does not outlive the activity after a request is cut off.
     */
    override fun onDestroy() {
        LoadingManager.getInstance().dismiss()
        super.onDestroy()
    }

    /**
     * Widgets are refreshed each time the screen comes to the front.
     */
    override fun onResume() {
        super.onResume()
        NavigationWidget.refreshWidgets(this)
    }

    companion object
}
