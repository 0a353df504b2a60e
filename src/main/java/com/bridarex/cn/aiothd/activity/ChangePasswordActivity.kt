/*
 * Runs a change-password screen with three masked fields, a show-text checkbox for each, and a
 * confirm button that is enabled only while all three fields hold text after trimming. Text
 * watchers on each field post updateConfirmButtonState, which reads the fields through
 * isFormFilled into the shared oldPwd, newPwd and confirmPwd fields. Focus listeners on the new
 * and confirm fields mark an invalid password when focus leaves. The confirm click runs the lambda
 * set last in setupListeners, which checks for forbidden symbols, empty fields, PasswordUtils
 * rules and a match, then calls requestPasswordUpdate. On success the stored USERUID is removed
 * and the app goes back to the login route.
 */
package com.bridarex.cn.aiothd.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.config.ServerConfig
import app.input.MaxLengthInputFilter
import transformation.PasswordMaskMethod
import com.bridarex.baselib.base.BaseActivity2
import com.alibaba.android.arouter.launcher.ARouter
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.AppManager
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.PasswordUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.ClearEditText
import com.bridarex.cn.aiothd.R
import java.io.IOException
import okhttp3.Call

/**
 * Screen that collects the old password and the new one twice, and submits the pair once the local
 * checks pass.
 */
class ChangePasswordActivity : BaseActivity2() {

    private var titleLayout: TitleLayout? = null
    private var oldPwInput: EditText? = null
    private var newPwInput: ClearEditText? = null
    private var confirmPwInput: ClearEditText? = null
    private var oldPwToggle: CheckBox? = null
    private var newPwToggle: CheckBox? = null
    private var confirmPwToggle: CheckBox? = null
    private var confirmButton: TextView? = null
    private var pwdErrorTips: TextView? = null
    private var pwdChangeTips: TextView? = null
    private var newPwLayout: LinearLayout? = null
    private var confirmPwLayout: LinearLayout? = null

    /**
     * Trimmed field values shared by onClick, the confirm lambda and isFormFilled; each of them
     * overwrites these before reading them.
     */
    private var oldPwd = ""
    private var newPwd = ""
    private var confirmPwd = ""

    override fun hasTitleBar(): Boolean {
        return false
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_change_pw
    }

    override fun initViews() {
        super.initViews()
        titleLayout = findViewById(R.id.title)
        oldPwInput = findViewById(R.id.inputOldPw)
        newPwInput = findViewById(R.id.inputNewPw)
        confirmPwInput = findViewById(R.id.confirmNewPwEt)
        confirmButton = findViewById(R.id.confirmTv)
        oldPwToggle = findViewById(R.id.pwd_see_old_cb)
        newPwToggle = findViewById(R.id.pwd_see_new_cb)
        confirmPwToggle = findViewById(R.id.pwd_see_new_confirm_cb)
        pwdErrorTips = findViewById(R.id.pwdErrorTips)
        pwdChangeTips = findViewById(R.id.pwdChangeTips)
        newPwLayout = findViewById(R.id.newPwLayout)
        confirmPwLayout = findViewById(R.id.confirmNewPwLayout)

        // The button starts out unclickable and disabled; only updateConfirmButtonState turns it
        // back on, after a text change leaves all three fields filled.
        val confirmView: View? = confirmButton
        if (confirmView != null) {
            confirmView.isClickable = false
        }
        confirmButton?.isEnabled = false
        // Plain text class with no password variation, so the masking comes only from the
        // transformation method set below.
        oldPwInput?.inputType = InputType.TYPE_CLASS_TEXT
        newPwInput?.inputType = InputType.TYPE_CLASS_TEXT
        confirmPwInput?.inputType = InputType.TYPE_CLASS_TEXT
        // Assigning a new filters array replaces any filters set in the layout; each field gets
        // its own MaxLengthInputFilter built from 16 and this activity.
        oldPwInput?.filters = arrayOf<InputFilter>(MaxLengthInputFilter(16, this))
        newPwInput?.filters = arrayOf<InputFilter>(MaxLengthInputFilter(16, this))
        confirmPwInput?.filters = arrayOf<InputFilter>(MaxLengthInputFilter(16, this))
        oldPwInput?.transformationMethod = PasswordMaskMethod()
        newPwInput?.transformationMethod = PasswordMaskMethod()
        confirmPwInput?.transformationMethod = PasswordMaskMethod()

        // Must come after the findViewById calls above, because setupListeners attaches to the
        // views they found.
        setupListeners()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.confirmTv -> {
                // trim with it <= ' ' strips leading and trailing characters at or below the space
                // code, tabs and newlines included, so " ab1\t" becomes "ab1".
                oldPwd = oldPwInput?.text.toString().trim { it <= ' ' }
                if (newPwInput?.text != null) {
                    newPwd = newPwInput?.text.toString().trim { it <= ' ' }
                }
                if (confirmPwInput?.text != null) {
                    confirmPwd = confirmPwInput?.text.toString().trim { it <= ' ' }
                }
                if (oldPwd.isEmpty()) {
                    ToastUtil.showBottom2(this, getString(R.string.enter_old_psd))
                    return
                }
                if (newPwd.isEmpty()) {
                    ToastUtil.showBottom2(this, getString(R.string.enter_new_psd))
                    return
                }
                if (confirmPwd.isEmpty()) {
                    ToastUtil.showBottom2(this, getString(R.string.enter_new_psd_again))
                    return
                }
                // The checks run in order (old empty, new empty, confirm empty, mismatch), so only
                // the first failure is shown as a toast.
                if (newPwd.isNotEmpty() && confirmPwd.isNotEmpty() && newPwd != confirmPwd) {
                    ToastUtil.showBottom2(this, getString(R.string.passwords_do_not_match))
                    return
                }
                requestPasswordUpdate(oldPwd, newPwd)
            }
            // A CheckBox toggles its checked state before its click listener runs, so
            // togglePasswordVisibility sees the new state.
            R.id.pwd_see_old_cb -> {
                togglePasswordVisibility(oldPwToggle, oldPwInput)
            }
            R.id.pwd_see_new_cb -> {
                togglePasswordVisibility(newPwToggle, newPwInput)
            }
            R.id.pwd_see_new_confirm_cb -> {
                togglePasswordVisibility(confirmPwToggle, confirmPwInput)
            }
        }
    }

    private fun setupListeners() {
        // Checkbox and button clicks arrive in onClick; the button listener is replaced further
        // down.
        oldPwToggle?.setOnClickListener(this)
        newPwToggle?.setOnClickListener(this)
        confirmPwToggle?.setOnClickListener(this)
        confirmButton?.setOnClickListener(this)

        titleLayout?.setOnLeftViewClickListener { finish() }

        // All three watchers do the same thing: each keystroke in any field re-evaluates the
        // confirm button.
        oldPwInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateConfirmButtonState()
            }
        })
        newPwInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateConfirmButtonState()
            }
        })
        confirmPwInput?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateConfirmButtonState()
            }
        })

        // Gaining focus clears any warning. Losing focus with non-empty text that
        // PasswordUtils.isInvalidPassword rejects shows the restriction text in red and the
        // warning background. Otherwise the normal look is restored.
        newPwInput?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                newPwLayout?.setBackground(getResources().getDrawableForDensity(R.drawable.login_input_shape, 0, null))
                pwdErrorTips?.visibility = View.GONE
            } else if (!TextUtils.isEmpty(newPwInput?.text) && PasswordUtils.isInvalidPassword(newPwInput?.text.toString().trim { it <= ' ' })) {
                pwdErrorTips?.visibility = View.VISIBLE
                pwdErrorTips?.text = getString(R.string.password_restrictions)
                pwdErrorTips?.setTextColor(getResources().getColor(R.color.doorbell_red, null))
                newPwLayout?.setBackground(getResources().getDrawableForDensity(R.drawable.login_input_waring_shape, 0, null))
            } else {
                pwdErrorTips?.visibility = View.GONE
                newPwLayout?.setBackground(getResources().getDrawableForDensity(R.drawable.login_input_shape, 0, null))
            }
        }

        // Same pattern for the confirm field, but it only recolours pwdChangeTips and never hides
        // or rewrites that text.
        confirmPwInput?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                confirmPwLayout?.setBackground(getResources().getDrawableForDensity(R.drawable.login_input_shape, 0, null))
                pwdChangeTips?.setTextColor(getResources().getColor(R.color.basis_text_v2_gray, null))
            } else if (!TextUtils.isEmpty(confirmPwInput?.text) && PasswordUtils.isInvalidPassword(confirmPwInput?.text.toString().trim { it <= ' ' })) {
                pwdChangeTips?.setTextColor(getResources().getColor(R.color.doorbell_red, null))
                confirmPwLayout?.setBackground(getResources().getDrawableForDensity(R.drawable.login_input_waring_shape, 0, null))
            } else {
                pwdChangeTips?.setTextColor(getResources().getColor(R.color.basis_text_v2_gray, null))
                confirmPwLayout?.setBackground(getResources().getDrawableForDensity(R.drawable.login_input_shape, 0, null))
            }
        }

        // Replaces the listener set above, so confirm clicks are handled here
        confirmButton?.setOnClickListener {
            // If a field's text is null, newPwd or confirmPwd keeps the value from the last read.
            oldPwd = oldPwInput?.text.toString().trim { it <= ' ' }
            if (newPwInput?.text != null) {
                newPwd = newPwInput?.text.toString().trim { it <= ' ' }
            }
            if (confirmPwInput?.text != null) {
                confirmPwd = confirmPwInput?.text.toString().trim { it <= ' ' }
            }
            // The symbol check covers only the new and confirm values, and it runs before the
            // empty checks. So "ab&" with an empty old field reports the symbol first.
            if (!PasswordUtils.hasSpecialChars(newPwd) && !PasswordUtils.hasSpecialChars(confirmPwd)) {
                if (oldPwd.isEmpty()) {
                    ToastUtil.showBottom2(this, getString(R.string.enter_old_psd))
                    return@setOnClickListener
                }
                if (newPwd.isEmpty()) {
                    ToastUtil.showBottom2(this, getString(R.string.enter_new_psd))
                    return@setOnClickListener
                }
                if (confirmPwd.isEmpty()) {
                    ToastUtil.showBottom2(this, getString(R.string.enter_new_psd_again))
                    return@setOnClickListener
                }
                // The restriction check applies to newPwd only; confirmPwd is then compared to it
                // for an exact match.
                if (PasswordUtils.isInvalidPassword(newPwd)) {
                    ToastUtil.showBottom2(this, getString(R.string.password_restrictions))
                    return@setOnClickListener
                }
                if (newPwd.isNotEmpty() && confirmPwd.isNotEmpty() && newPwd != confirmPwd) {
                    ToastUtil.showBottom2(this, getString(R.string.passwords_do_not_match))
                    return@setOnClickListener
                }
                requestPasswordUpdate(oldPwd, newPwd)
            } else {
                // Name the first forbidden symbol found in either new password field
                val format = getResources().getString(R.string.password_special_symbols_are_not_allowed)
                var message = ""
                // Symbols are tried in the order & # = / \ * % $ ?. The nested else puts % ahead
                // of $ and ?, so a new password "a$b%" is reported as "%".
                if (newPwd.contains("&") || confirmPwd.contains("&")) {
                    message = String.format(format, "&")
                } else if (newPwd.contains("#") || confirmPwd.contains("#")) {
                    message = String.format(format, "#")
                } else if (newPwd.contains("=") || confirmPwd.contains("=")) {
                    message = String.format(format, "=")
                } else if (newPwd.contains("/") || confirmPwd.contains("/")) {
                    message = String.format(format, "/")
                } else if (newPwd.contains("\\") || confirmPwd.contains("\\")) {
                    message = String.format(format, "\\")
                } else if (newPwd.contains("*") || confirmPwd.contains("*")) {
                    message = String.format(format, "*")
                } else {
                    // When neither value contains %, $ is tried before ?, so only the first symbol
                    // in that order is named.
                    if (!newPwd.contains("%") && !confirmPwd.contains("%")) {
                        if (newPwd.contains("$") || confirmPwd.contains("$")) {
                            message = String.format(format, "\$")
                        } else if (newPwd.contains("?") || confirmPwd.contains("?")) {
                            message = String.format(format, "?")
                        }
                    } else {
                        message = String.format(format, "%")
                    }
                }
                // Exactly one toast is shown per click on this branch, with the symbol put into
                // the resource format string.
                ToastUtil.showBottom2(this, message)
            }
        }
    }

    // Reads and trims all three fields; true when none of them is empty
    private fun isFormFilled(): Boolean {
        // Called on every text change, through updateConfirmButtonState, so it also refreshes the
        // shared fields as the user types.
        oldPwd = oldPwInput?.text.toString().trim { it <= ' ' }
        if (newPwInput?.text != null) {
            newPwd = newPwInput?.text.toString().trim { it <= ' ' }
        }
        if (confirmPwInput?.text != null) {
            confirmPwd = confirmPwInput?.text.toString().trim { it <= ' ' }
        }
        if (oldPwd.isEmpty()) {
            return false
        }
        if (newPwd.isEmpty()) {
            return false
        }
        // Returns true only when all three trimmed values are non-empty. For example, "abc", " "
        // and "x" give false, because the middle field trims to empty.
        return if (confirmPwd.isNotEmpty()) true else false
    }

    private fun updateConfirmButtonState() {
        // Posting to the main looper runs the update after the current text-change callback
        // returns, rather than during it.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                val confirmView: View? = confirmButton
                if (confirmView != null) {
                    // Clickable, focusable, enabled and alpha are all set from fresh isFormFilled
                    // calls, 1.0 when filled and 0.5 when not.
                    confirmView.isClickable = isFormFilled()
                }
                confirmButton?.isFocusable = isFormFilled()
                confirmButton?.isEnabled = isFormFilled()
                confirmButton?.setAlpha(if (isFormFilled()) 1.0f else 0.5f)
            }
        })
    }

    private fun togglePasswordVisibility(toggle: CheckBox?, input: EditText?) {
        // Checked shows the text through HideReturnsTransformationMethod; unchecked puts back a
        // new PasswordMaskMethod.
        if (toggle?.isChecked() == true) {
            input?.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            input?.transformationMethod = PasswordMaskMethod()
        }
        // Moves the cursor to the trimmed length. This can never exceed the real length, so the
        // index stays in range; " ab " places it at 2.
        input?.setSelection(input.text.toString().trim { it <= ' ' }.length)
    }

    private fun requestPasswordUpdate(password: String, newPassword: String) {
        // Every callback path below calls hideLoading first, so the indicator shown here is always
        // dismissed.
        showLoading()
        // The endpoint path and 0 are passed to ServerConfig.getServerPath; the server receives
        // the current password as pwd and the new one as newPwd.
        val url = ServerConfig.getServerPath("user/api/auth/v1/updateUserInfo", 0)
        val params = HashMap<String, String>()
        params["pwd"] = password
        params["newPwd"] = newPassword

        // postSigned takes the URL, the parameter map and a typed callback that handles the parsed
        // reply.
        OkHttp3Utils.getInstance().postSigned(url, params, object : BaseCallback<BaseBean?>() {
            // A transport failure hides the loading indicator and tells the user the request failed.
            override fun onError(call: Call, e: IOException) {
                hideLoading()
                ToastUtil.showCenter(this@ChangePasswordActivity, getResources().getString(R.string.failed_to_get_data))
            }

            // Branches on result.is_success. A null result shows the generic failure toast; 500713
            // goes to Router.jumpToLogin; 1 means success; any other code is passed to
            // ToastUtil.showErrorCode.
            override fun onSuccess(result: BaseBean?) {
                hideLoading()
                if (result == null) {
                    ToastUtil.showCenter(this@ChangePasswordActivity, getResources().getString(R.string.failed_to_get_data))
                } else if (500713 == result.is_success) {
                    Router.jumpToLogin(baseActivity, true, true)
                } else if (result.is_success == 1) {
                    ToastUtil.showBottom2(baseActivity, getResources().getString(R.string.update_successful))
                    // After a success the saved USERUID is removed, the login route is opened with
                    // FLAG_ACTIVITY_CLEAR_TOP, and AppManager finishes every tracked activity.
                    SpUtils.remove(this@ChangePasswordActivity, "USERUID")
                    ARouter.getInstance().build("/app/LoginActivity").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).navigation()
                    AppManager.getInstance().finishAll()
                } else {
                    ToastUtil.showErrorCode(baseActivity, result.is_success)
                }
            }
        })
    }
}
