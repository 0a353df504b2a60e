/*
 * Runs the SMS step of login. Phone, password and push token arrive as intent extras. Passing a
 * captcha triggers an SMS code request, and the user then enters the code and submits. A
 * successful send starts a 60-second java.util.Timer countdown that updates the send button on the
 * main thread. When login returns is_success 1, the raw JSON goes back to the caller with
 * RESULT_OK. initData writes into views that initView looks up; if it ran first, its null-safe
 * calls would skip silently.
 */
package com.bridarex.login_auth.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.google.gson.Gson
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.login_auth.R
import com.bridarex.login_auth.data.LoginData
import com.bridarex.login_auth.http.CaptchaType
import com.bridarex.login_auth.http.HttpUtils
import captcha.CaptchaManager
import java.util.Timer
import java.util.TimerTask

class AuthActivity: BaseActivity2() {
    //提示
    private var tipsText: TextView? = null
    //发送验证
    private var sendCodeView: TextView? = null
    //确认登录
    private var confirmButton: TextView? = null
    //验证码输入框
    private var codeInput: AppCompatEditText? = null
    //定时器
    private var countdownTimer: Timer? = null
    //定时器任务
    private var countdownTask: TimerTask? = null
    /**
     * Seconds remaining. The timer thread decrements it, and stopCountdown puts it back to 60.
     */
    private var countdown = 60
    private var phone = ""
    private var password = ""
    private var pushToken = ""

    override fun getLayoutId(): Int = R.layout.activity_auth

    override fun initData() {
        super.initData()
        // Missing extras become empty strings, which are still sent as-is to the SMS and login
        // requests.
        phone = intent?.extras?.getString("phone") ?: ""
        password = intent?.extras?.getString("password") ?: ""
        pushToken = intent?.extras?.getString("pushToken") ?: ""
        tipsText?.text = getString(R.string.auth_tips) + phone
        sendCodeView?.text = getString(R.string.auth_code_get)
        sendCodeView?.setTextColor(resources.getColor(R.color.growth_tips_color, null))
        // Confirm starts disabled until the text watcher sees a non-empty code.
        setConfirmEnabled(false)
    }

    override fun initView() {
        super.initView()
        // Relies on the first child of the title bar being the back control.
        findViewById<RelativeLayout>(R.id.titleLayout).getChildAt(0).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
        tipsText = findViewById(R.id.authTips)
        sendCodeView = findViewById(R.id.authCodeView)
        codeInput = findViewById(R.id.authCodeInput)
        confirmButton = findViewById(R.id.confirm)
        bindListeners()
    }

    /**
     * 设置不是全屏显示
     */
    override fun isFullScreen(): Boolean {
        return false
    }

    /**
     * 界面销毁
     */
    override fun onDestroy() {
        // Stopping the countdown here keeps the timer from posting further updates after the
        // screen is gone.
        CaptchaManager.release()
        stopCountdown()
        super.onDestroy()
    }

    /**
     * 绑定相关事件监听
     */
    private fun bindListeners() {
        codeInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                // Any non-empty text enables confirm, with no length check; clearing the field
                // disables it again.
                setConfirmEnabled(s.isNotEmpty())
            }
        })
        sendCodeView?.setOnClickListener {
            verifyCaptcha()
        }
        confirmButton?.setOnClickListener {
            submitLogin()
        }
    }

    /**
     * 设置确认登录是否能点击
     * @param enabled 是否可以点击
     */
    fun setConfirmEnabled(enabled: Boolean) {
        confirmButton?.apply {
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.3f
        }
    }

    /**
     * 通过人机验证后发送短信验证码
     */
    fun verifyCaptcha() {
        // The SMS request is sent only once the captcha callback fires; its argument is the
        // captcha result passed to sendVerify.
        CaptchaManager.showCaptcha(this) {
            HttpUtils.sendVerify(
                this,
                phone,
                CaptchaType.NEW_PHONE.type,
                it,
                {
                    startCountdown()
                    ToastUtil.showCenter(this,resources.getString(R.string.sms_code_send_successfully))
                },
                {
                    // On failure the server's message is shown and the button switches to retry,
                    // enabled again.
                    resetCodeButton()
                    ToastUtil.showCenter(this, it)
                },
            )
        }
    }

    /**
     * 登录或注册
     */
    fun submitLogin() {
        HttpUtils.login(
            this,
            phone,
            password,
            pushToken,
            codeInput?.text?.toString() ?: "",
            {
                try {
                    val loginData = Gson().fromJson(it, LoginData::class.java)
                    // Example: 1 finishes with the raw JSON; 509698 shows the server's msg, or
                    // nothing if msg is null; any other code goes to showErrorCode.
                    when (loginData.is_success) {
                        1 -> finishWithLoginData(it ?: "")
                        509698 -> loginData.msg?.let { msg ->
                            ToastUtil.showCenter(this, msg)
                        }

                        else -> ToastUtil.showErrorCode(this, loginData.is_success)
                    }
                } catch (e: Exception) {
                    // A null body also lands here, because fromJson then yields null and reading
                    // is_success throws.
                    ToastUtil.showCenter(this, getString(R.string.failed_to_get_data))
                }
            },
            { ToastUtil.showCenter(this, getString(R.string.failed_to_get_data)) }
        )
    }
    /**
     * 登录或注册成功 回传界面
     */
    fun finishWithLoginData(str: String) {
        val intent = Intent()
        intent.putExtra("LoginData", str)
        // The caller gets the unparsed JSON string under the LoginData key.
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * 发送验证码的界面初始化
     */
    fun resetCodeButton() {
        stopCountdown()
        sendCodeView?.text = getString(R.string.auth_code_retry)
        sendCodeView?.setTextColor(resources.getColor(R.color.growth_tips_color, null))
    }

    /**
     * 发送验证码的界面倒计时ui
     */
    fun showCountdownText() {
        sendCodeView?.text = "${countdown}s"
        sendCodeView?.setTextColor(resources.getColor(R.color.text_hint_color, null))
    }

    /**
     * 发送验证码的定时器
     */
    private fun startCountdown() {
        // Clearing any running timer first means repeated sends never leave two timers
        // decrementing countdown.
        stopCountdown()
        // Disabled so no further code can be requested during the countdown.
        sendCodeView?.isEnabled = false
        countdownTimer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                // Runs on the timer thread. The first run is immediate, so the display starts at
                // 59s. After 60 ticks the value reaches 0 and the button resets.
                countdown--
                Handler(Looper.getMainLooper()).post {
                    if (countdown <= 0) {
                        resetCodeButton()
                    } else {
                        showCountdownText()
                    }
                }
            }
        }
        countdownTask = task
        // No initial delay, then a one-second period.
        countdownTimer?.schedule(task, 0, 1000)
    }

    /**
     * 停止定时器
     */
    private fun stopCountdown() {
        // Re-enables sending and rearms the 60-second start value; startCountdown, resetCodeButton
        // and onDestroy all call this.
        sendCodeView?.isEnabled = true
        countdown = 60
        countdownTask?.cancel()
        countdownTask = null
        countdownTimer?.cancel()
        countdownTimer = null
    }
}
