/*
 * Runs a phone-number form that either registers an account or sets a new password with an SMS
 * code, picked by comparing the TYPE argument with CaptchaType.REGISTER.type. getContentView
 * inflates the layout, reads the arguments and caches the views, and initData then attaches the
 * watchers and listeners to those views. Asking for a code goes through a captcha, then
 * HttpUtils.sendVerify, and then a 60-second countdown on the code button that is driven through a
 * main-looper DelayedTaskScheduler. Submitting checks the inputs in a fixed order, posts phone,
 * password and code to one of two endpoints, and finishes the host activity on success.
 */
package com.bridarex.cn.aiothd.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import captcha.CaptchaManager
import com.blankj.utilcode.util.KeyboardUtils
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DelayedTaskScheduler
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.PasswordUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.widget.ClearEditText
import com.bridarex.cn.aiothd.R
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.login_auth.http.CaptchaType
import com.bridarex.login_auth.http.HttpUtils
import app.config.ServerConfig
import app.input.MaxLengthInputFilter
import okhttp3.Call
import transformation.PasswordMaskMethod
import java.io.IOException
import java.util.HashMap

/**
 * Meant to be built through newInstance, so the argument bundle is already set when getContentView
 * calls readArguments.
 */
class PhoneRegisterFragment : BaseDialogFragment() {

    private var phoneEdit: ClearEditText? = null
    private var pwdEdit: ClearEditText? = null
    private var twpPwdEdit: ClearEditText? = null
    private var smsCodeEdit: ClearEditText? = null
    private var smsCodeTimer: TextView? = null
    private var registerButton: TextView? = null
    private var agreeCheckBox: CheckBox? = null
    private var agreementText: TextView? = null
    private var privacyText: TextView? = null
    private var pwdSeeCheckBox: CheckBox? = null
    private var twpPwdSeeCheckBox: CheckBox? = null
    private var pwdLayout: LinearLayout? = null
    private var twpPwdLayout: LinearLayout? = null
    private var pwdInvalidTips: TextView? = null
    private var twpPwdInvalidTips: TextView? = null
    /**
     * Stays 0 until readArguments runs, and Bundle.getInt gives 0 when TYPE is absent. It picks
     * the endpoint, labels, hint, agreement row and success text, and it is also passed to
     * sendVerify.
     */
    private var registerType = 0
    private lateinit var rootView: View
    /**
     * Created on the first startCountdown call and reused afterwards, so stopCountdown does
     * nothing before any code has been sent.
     */
    private var countdownTimer: DelayedTaskScheduler? = null
    /**
     * startCountdown sets this to 60. countdownTask decrements it before showing it, so the first
     * run shows "59s".
     */
    private var countdownSeconds = 0L

    /** Decrements the countdown and shows it on the SMS code button; resets the button once it runs out. */
    private val countdownTask = Runnable {
        // The value is decremented before the check, so 0 still shows "0s", and only the next run,
        // at -1, resets the button.
        countdownSeconds -= 1L
        smsCodeTimer?.let {
            if (countdownSeconds >= 0L) {
                smsCodeTimer?.text = "${countdownSeconds}s"
            } else {
                resetSmsCodeButton()
            }
        }
    }

    /** Read arguments from the fragment; finish the host activity if no arguments are supplied. */
    private fun readArguments() {
        // also returns the bundle itself, so the run block executes only when arguments is null.
        arguments?.also { args ->
            registerType = args.getInt("TYPE")
        } ?: run {
            ActivityNavigator.finish(activity)
            // This returns from readArguments only, so getContentView still inflates and binds the
            // views with registerType left at 0.
            return
        }
    }

    /** Wire click listeners for the buttons owned by this fragment. */
    private fun bindClickListeners() {
        smsCodeTimer?.setOnClickListener { _ -> requestCaptcha() }
        registerButton?.setOnClickListener { _ -> submitRegister() }
        agreementText?.setOnClickListener { _ -> X5WebLauncher.openAgreement(context) }
        privacyText?.setOnClickListener { _ -> X5WebLauncher.openPrivacy(context) }
        // A checked box shows the password as plain text and an unchecked one masks it. A new
        // PasswordMaskMethod is created on each toggle.
        pwdSeeCheckBox?.setOnClickListener { _ ->
            if (pwdSeeCheckBox?.isChecked == true) pwdEdit?.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
            else pwdEdit?.setTransformationMethod(PasswordMaskMethod())
            // Puts the cursor at the trimmed length. For "ab " it lands at 2, which is inside the
            // text rather than after the trailing space.
            if (pwdEdit?.getText() != null) {
                pwdEdit?.setSelection(pwdEdit?.getText().toString().trim { it <= ' ' }.length)
            }
        }
        twpPwdSeeCheckBox?.setOnClickListener { _ ->
            if (twpPwdSeeCheckBox?.isChecked == true) twpPwdEdit?.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
            else twpPwdEdit?.setTransformationMethod(PasswordMaskMethod())
            if (twpPwdEdit?.getText() != null) {
                twpPwdEdit?.setSelection(twpPwdEdit?.getText().toString().trim { it <= ' ' }.length)
            }
        }
        // isFormFilled ignores this checkbox, so toggling it only refreshes the button from the
        // four text fields. The agreement itself is enforced in submitRegister.
        agreeCheckBox?.setOnCheckedChangeListener { _, _ ->
            if (isFormFilled()) {
                registerButton?.setAlpha(1f)
                registerButton?.setEnabled(true)
            } else {
                registerButton?.setAlpha(0.5f)
                registerButton?.setEnabled(false)
            }
        }
    }

    /** Returns true when all four input fields contain non-empty text. */
    private fun isFormFilled(): Boolean =
        !TextUtils.isEmpty(phoneEdit?.getText()) &&
            !TextUtils.isEmpty(smsCodeEdit?.getText()) &&
            !TextUtils.isEmpty(pwdEdit?.getText()) &&
            !TextUtils.isEmpty(twpPwdEdit?.getText())

    /** Initialize (once) and start the on-screen countdown that disables the SMS code button. */
    private fun startCountdown() {
        // The scheduler is built on the main looper the first time and stored in countdownTimer,
        // so later calls reuse it.
        val scheduler = countdownTimer ?: DelayedTaskScheduler(Handler(Looper.getMainLooper())).also {
            countdownTimer = it
        }
        // The task is posted before countdownSeconds is set to 60. This order is harmless because
        // both this call and the task run on the main thread, so the task cannot run between the
        // two lines.
        scheduler.postTask(countdownTask, 1000)
        countdownSeconds = 60L
        // Disabling the button stops a second code request while the countdown is shown.
        smsCodeTimer?.apply {
            text = "60s"
            isEnabled = false
        }
    }

    /** Stop the running countdown task. */
    private fun stopCountdown() {
        // Removes the pending countdownTask from the scheduler, if one exists.
        countdownTimer?.removeTask(countdownTask)
    }

    /** Restore the SMS code button's label, enable it when a phone number is entered, and stop the countdown. */
    fun resetSmsCodeButton() {
        smsCodeTimer?.apply {
            text = getString(R.string.get_msm_code)
            // The button is re-enabled only if the phone field holds non-blank text, which matches
            // the rule the phone watcher applies.
            isEnabled = phoneEdit?.getText().toString().trim { it <= ' ' }.isNotEmpty()
        }
        // The task is removed after the label is restored. When countdownTask itself calls this,
        // there is no later post left to cancel.
        stopCountdown()
    }

    /**
     * Validate the phone number and request an SMS captcha challenge. Returns early with a toast if
     * the phone input is too short.
     */
    fun requestCaptcha() {
        // Hides the keyboard before the captcha dialog appears.
        smsCodeEdit?.let { KeyboardUtils.hideSoftInput(it) }
        val phone = phoneEdit?.getText()?.toString()?.trim { it <= ' ' } ?: ""
        // Only the length of the trimmed text is checked, not its characters. "012345678" (9
        // characters) is rejected, and any 10 characters pass.
        if (phone.length < 10) {
            ToastUtil.showCenter(context, resources.getString(R.string.phone_number_error))
            return
        }
        // The captcha result is handed to sendVerify. The phone text sent there is not trimmed,
        // although the length check above used the trimmed value.
        CaptchaManager.showCaptcha(context) { captcha ->
            HttpUtils.sendVerify(
                requireContext(),
                phoneEdit?.getText().toString(),
                registerType,
                captcha,
                {
                    // The countdown starts only after the server accepts the send. The failure
                    // path re-enables the button instead. sendVerify answers off the main thread.
                    activity?.runOnUiThread { startCountdown() }
                    ToastUtil.showCenter(context, resources.getString(R.string.sms_code_send_successfully))
                },
                { errorMessage ->
                    activity?.runOnUiThread { resetSmsCodeButton() }
                    ToastUtil.showCenter(context, errorMessage)
                },
            )
        }
    }

    /**
     * Gather the four text inputs and validate them: non-empty checks, length checks, special-char
     * checks, password confirmation and agreement. Sends the register/update request when all checks pass.
     */
    fun submitRegister() {
        // Each field is trimmed, and a null view yields "", so the checks below treat a missing
        // view the same as an empty field.
        val phone = phoneEdit?.getText()?.toString()?.trim { it <= ' ' } ?: ""
        val newPwd = pwdEdit?.getText()?.toString()?.trim { it <= ' ' } ?: ""
        val confirmPwd = twpPwdEdit?.getText()?.toString()?.trim { it <= ' ' } ?: ""
        val code = smsCodeEdit?.getText()?.toString()?.trim { it <= ' ' } ?: ""
        // The checks run in a fixed order and the first failure shows one toast and returns, so
        // the user sees only one message at a time.
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.showBottom2(context, resources.getString(R.string.input_phone))
            return
        }
        if (phone.length < 10) {
            ToastUtil.showBottom2(context, resources.getString(R.string.phone_number_error))
            return
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showBottom2(context, resources.getString(R.string.input_msm_code))
            return
        }
        // The symbol named in the hint is the first one found in this order across both passwords.
        // For "a#b" with confirmation "x&", "&" is reported because it is tested before "#". If
        // hasSpecialChars flags a character that is not in this list, hint keeps its initial
        // value.
        if (PasswordUtils.hasSpecialChars(newPwd) || PasswordUtils.hasSpecialChars(confirmPwd)) {
            val format = resources.getString(R.string.password_special_symbols_are_not_allowed)
            var hint = ""
            if (newPwd.contains("&") || confirmPwd.contains("&")) {
                hint = String.format(format, "&")
            } else if (newPwd.contains("#") || confirmPwd.contains("#")) {
                hint = String.format(format, "#")
            } else if (newPwd.contains("=") || confirmPwd.contains("=")) {
                hint = String.format(format, "=")
            } else if (newPwd.contains("/") || confirmPwd.contains("/")) {
                hint = String.format(format, "/")
            } else if (newPwd.contains("\\") || confirmPwd.contains("\\")) {
                hint = String.format(format, "\\")
            } else if (newPwd.contains("*") || confirmPwd.contains("*")) {
                hint = String.format(format, "*")
            } else if (newPwd.contains("%") || confirmPwd.contains("%")) {
                hint = String.format(format, "%")
            } else if (newPwd.contains("\$") || confirmPwd.contains("\$")) {
                hint = String.format(format, "\$")
            } else if (newPwd.contains("?") || confirmPwd.contains("?")) {
                hint = String.format(format, "?")
            }
            ToastUtil.showBottom2(context, hint)
            return
        }
        // Only newPwd is checked against the password rules. confirmPwd must equal it at the next
        // step, so it meets the same rules.
        if (PasswordUtils.isInvalidPassword(newPwd)) {
            ToastUtil.showBottom2(context, resources.getString(R.string.password_restrictions))
            return
        }
        // The comparison uses trimmed values, so "abc " and "abc" count as matching.
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            ToastUtil.showBottom2(context, resources.getString(R.string.passwords_do_not_match))
            return
        }
        // The agreement is required only in register mode. A missing checkbox skips the check.
        if (CaptchaType.REGISTER.type == registerType) {
            if (agreeCheckBox != null && !agreeCheckBox!!.isChecked) {
                ToastUtil.showBottom2(context, resources.getString(R.string.agreen_agreement))
                return
            }
        }
        sendRegisterRequest(phone, newPwd, code)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any captcha still pending and the countdown, so neither can call back into views
        // after they are gone.
        CaptchaManager.cancel()
        stopCountdown()
    }

    /**
     * Send the register or password-update request to the backend. Finishes the host activity on
     * success and shows a toast otherwise.
     */
    fun sendRegisterRequest(phone: String, newPwd: String, code: String) {
        // Disabling the button prevents a double submit. Both callbacks below enable it again.
        registerButton?.isEnabled = false
        showDefaultDialog()
        // The request goes to the register endpoint in register mode and to the password-update
        // endpoint for any other type.
        val url = if (CaptchaType.REGISTER.type == registerType)
            ServerConfig.baseUrl + "user/api/auth/v1/registerSms"
        else
            ServerConfig.baseUrl + "user/api/auth/v1/updateSmsPassword"
        // The phone sent here is trimmed, unlike the one given to sendVerify.
        val params = HashMap<String, String>()
        params["phone"] = phone
        params["pwd"] = newPwd
        params["code"] = code
        OkHttp3Utils.getInstance().postSigned(url, params, object : JsonCallback<BaseBean?>() {
            // A network failure only restores the button and closes the dialog, without showing
            // any message.
            override fun onError(call: Call, e: IOException) {
                registerButton?.setEnabled(true)
                cancelDialog()
            }

            override fun onSuccess(o: BaseBean?) {
                registerButton?.setEnabled(true)
                cancelDialog()
                // The button and dialog are restored first. The fragment then stops here if it is
                // detached, because requireContext and resources throw IllegalStateException when
                // it is not attached.
                if (!isAdded) return
                if (o == null) {
                    ToastUtil.showCenter(context, requireContext().resources.getString(R.string.failed_to_get_data))
                    return
                }
                // An is_success of 1 means success. Any other value is passed unchanged to
                // showErrorCode.
                if (o.is_success == 1) {
                    ToastUtil.showBottom2(
                        activity,
                        resources.getString(
                            if (CaptchaType.REGISTER.type == registerType) R.string.registration_success
                            else R.string.successfully_modified
                        ),
                    )
                    ActivityNavigator.finish(activity)
                } else ToastUtil.showErrorCode(activity, o.is_success)
            }
        })
    }

    /** Add [TextWatcher] and focus listeners for all four input fields. */
    fun bindTextWatchers() {
        // Only the phone watcher also switches the SMS code button. The other three watchers only
        // refresh the register button.
        phoneEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val phone = phoneEdit?.getText()?.toString()?.trim { it <= ' ' } ?: ""
                // This runs whether or not a countdown is active, so editing the phone sets the
                // code button's enabled state directly.
                smsCodeTimer?.isEnabled = !TextUtils.isEmpty(phone)
                registerButton?.alpha = if (isFormFilled()) 1f else 0.5f
                registerButton?.isEnabled = isFormFilled()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        pwdEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                registerButton?.alpha = if (isFormFilled()) 1f else 0.5f
                registerButton?.isEnabled = isFormFilled()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // Gaining focus clears any warning. Losing focus checks non-empty text against
        // PasswordUtils, and an empty field is treated as valid.
        pwdEdit?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                pwdLayout?.setBackground(resources.getDrawable(R.drawable.login_input_shape))
                pwdInvalidTips?.visibility = View.GONE
            } else {
                if (!TextUtils.isEmpty(pwdEdit?.getText())) {
                    val pwd = pwdEdit?.getText().toString().trim { it <= ' ' }
                    if (PasswordUtils.isInvalidPassword(pwd)) {
                        pwdInvalidTips?.visibility = View.VISIBLE
                        pwdInvalidTips?.text = getString(R.string.password_restrictions)
                        pwdInvalidTips?.setTextColor(resources.getColor(R.color.doorbell_red))
                        pwdLayout?.setBackground(resources.getDrawable(R.drawable.login_input_waring_shape))
                        // Returning here skips the reset below and keeps the red tip and warning
                        // background.
                        return@setOnFocusChangeListener
                    }
                }
                pwdInvalidTips?.visibility = View.GONE
                pwdLayout?.setBackground(resources.getDrawable(R.drawable.login_input_shape))
            }
        }
        twpPwdEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                registerButton?.alpha = if (isFormFilled()) 1f else 0.5f
                registerButton?.isEnabled = isFormFilled()
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // Unlike the first field, the tip here is never hidden and never given new text; only its
        // color switches between gray and red. The field is not compared with the first password.
        twpPwdEdit?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                twpPwdLayout?.setBackground(resources.getDrawable(R.drawable.login_input_shape))
                twpPwdInvalidTips?.setTextColor(resources.getColor(R.color.basis_text_v2_gray))
            } else {
                if (!TextUtils.isEmpty(twpPwdEdit?.getText())) {
                    val pwd = twpPwdEdit?.getText().toString().trim { it <= ' ' }
                    if (PasswordUtils.isInvalidPassword(pwd)) {
                        twpPwdInvalidTips?.setTextColor(resources.getColor(R.color.doorbell_red))
                        twpPwdLayout?.setBackground(resources.getDrawable(R.drawable.login_input_waring_shape))
                        return@setOnFocusChangeListener
                    }
                }
                twpPwdInvalidTips?.setTextColor(resources.getColor(R.color.basis_text_v2_gray))
                twpPwdLayout?.setBackground(resources.getDrawable(R.drawable.login_input_shape))
            }
        }
        smsCodeEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                registerButton?.alpha = if (isFormFilled()) 1f else 0.5f
                registerButton?.isEnabled = isFormFilled()
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * The register button starts disabled, not clickable and not focusable. The watchers later
     * change only isEnabled. Calling bindClickListeners afterwards sets the button clickable
     * again, because View.setOnClickListener makes a view clickable.
     */
    override fun initData() {
        super.initData()
        registerButton?.isEnabled = false
        registerButton?.isClickable = false
        registerButton?.isFocusable = false
        bindTextWatchers()
        bindClickListeners()
    }

    /**
     * readArguments must run before the registerType branch below, which decides the labels and
     * whether the agreement row is shown.
     */
    override fun getContentView(): View {
        rootView = View.inflate(context, R.layout.fragment_regist_phone, null)
        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        readArguments()

        phoneEdit = rootView.findViewById<ClearEditText>(R.id.phone)
        pwdEdit = rootView.findViewById<ClearEditText>(R.id.pwd)
        twpPwdEdit = rootView.findViewById<ClearEditText>(R.id.twp_pwd)
        smsCodeEdit = rootView.findViewById<ClearEditText>(R.id.sms_code)
        smsCodeTimer = rootView.findViewById(R.id.sms_code_timer)
        registerButton = rootView.findViewById(R.id.register)
        agreeCheckBox = rootView.findViewById(R.id.box_agree)
        agreementText = rootView.findViewById(R.id.tv_Agreement)
        privacyText = rootView.findViewById(R.id.tv_Privacy)
        val agreeLayout = rootView.findViewById<RelativeLayout>(R.id.rl_agree)
        pwdSeeCheckBox = rootView.findViewById(R.id.pwd_see_cb)
        twpPwdSeeCheckBox = rootView.findViewById(R.id.twp_pwd_see_cb)
        pwdLayout = rootView.findViewById(R.id.pwdLayout)
        pwdInvalidTips = rootView.findViewById(R.id.pwdInValidTips)
        twpPwdLayout = rootView.findViewById(R.id.pwdChangeLayout)
        twpPwdInvalidTips = rootView.findViewById(R.id.pwdChangeTips)

        // The code button stays disabled until the phone watcher sees non-blank text.
        smsCodeTimer?.isEnabled = false
        // Both password fields get MaxLengthInputFilter with 16, and these filters replace any
        // filters set in the layout.
        pwdEdit?.filters = arrayOf<InputFilter>(MaxLengthInputFilter(16, context))
        twpPwdEdit?.filters = arrayOf<InputFilter>(MaxLengthInputFilter(16, context))
        pwdEdit?.transformationMethod = PasswordMaskMethod()
        twpPwdEdit?.transformationMethod = PasswordMaskMethod()

        // In register mode the agreement row and the "Register" label are shown. Any other type
        // shows the new-password hint and a confirm label instead.
        if (registerType == CaptchaType.REGISTER.type) {
            agreeLayout.visibility = View.VISIBLE
            pwdEdit?.hint = requireContext().resources.getString(R.string.input_password)
            registerButton?.text = requireContext().resources.getString(R.string.Register)
        } else {
            agreeLayout.visibility = View.GONE
            registerButton?.text = requireContext().resources.getString(R.string.confirm)
            pwdEdit?.hint = requireContext().resources.getString(R.string.enter_new_psd)
        }
        return rootView
    }

    companion object {

        /**
         * A null bundle is accepted here. readArguments then finishes the host activity.
         */
        fun newInstance(bundle: Bundle?): PhoneRegisterFragment = PhoneRegisterFragment().apply { arguments = bundle }
    }
}
