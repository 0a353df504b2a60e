/*
 * Lets the user correct the device's temperature and humidity readings. onResume shows loading,
 * registers a command callback and sends CHECK_ONLINE. JSON replies are stored through
 * Baby3App.updateDeviceData and posted as message 99 to a main-thread handler, which hides loading
 * and draws the stored readings on two arc gauges. A calibrate button checks the typed value and,
 * if it differs enough from the last reading, sends ADJUST_TEMP or ADJUST_HUMI with both the old
 * and the new value. The isCalibration flag carries a send over to the next data refresh, which
 * then shows the success toast.
 */
package com.bridarex.baby3.activity

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DecimalInputFilter
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ArcProgressBar
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import kotlin.math.abs

class Baby3CalibrationActivity : BaseActivity2() {

    private lateinit var titleLayout: TitleLayout
    private lateinit var progressTem: ArcProgressBar
    private lateinit var progressHum: ArcProgressBar
    private lateinit var tvEtTem: EditText
    private lateinit var tvEtHum: EditText
    private lateinit var calibrationTem: TextView
    private lateinit var calibrationHum: TextView
    /**
     * Last readings copied from Baby3App.data in showCurrentValues. They stay 0 until the first
     * refresh, so an earlier tap is compared against 0.
     */
    private var calibrationTemNum = 0F
    private var calibrationHumNum = 0F
    /**
     * Set whenever a typed value passes the range check and cleared after the next refresh. That
     * refresh shows a success toast if the flag was set.
     */
    private var isCalibration = false

    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_calibration
    }

    override fun initData() {
        super.initData()
    }

    override fun onLayoutInit() {
        titleLayout = findViewById(R.id.tl_picture_and_sound)
        progressTem = findViewById(R.id.progress_Tem)
        progressHum = findViewById(R.id.progress_Hum)
        tvEtTem = findViewById(R.id.et_tem)
        tvEtHum = findViewById(R.id.et_hum)
        calibrationTem = findViewById(R.id.tv_calibration_tem)
        calibrationHum = findViewById(R.id.tv_calibration_hum)
        titleLayout.setOnLeftViewClickListener { onBackClick(it) }
        calibrationTem.setOnClickListener(this)
        calibrationHum.setOnClickListener(this)
        // Gauge upper bounds. The typed values are checked separately in onClick: -20..55 for
        // temperature and 10..100 for humidity.
        progressTem.setMaxValues(75f)
        progressHum.setMaxValues(100f)
        // 设置温度输入类型
        tvEtTem.inputType =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        // 设置湿度输入类型
        tvEtHum.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // 设置温度和湿度输入限制
        tvEtTem.filters = arrayOf(DecimalInputFilter())
        tvEtHum.filters = arrayOf(DecimalInputFilter())
    }


    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.tv_calibration_tem -> {
                // The lambda trims every character up to and including space, so control
                // characters go as well as blanks.
                val tem = tvEtTem.text.toString().trim { it <= ' ' }
                if (!TextUtils.isEmpty(tem)) {
                    // Returns null for text that is not a number, such as a lone "-". That case
                    // falls through to the invalid-value toast.
                    val cloudErrorNum = tem.toFloatOrNull()
                    // 最大55，最小-20
                    if (cloudErrorNum != null && cloudErrorNum >= -20 && cloudErrorNum <= 55) {
                        isCalibration = true
                        // Example: with a last reading of 24.0 and a typed 24.1, the gap is 0.1,
                        // so no command is sent and success is toasted at once. A typed 24.5 gives
                        // a gap of 0.5 and sends "ADJUST_TEMP,24.0,24.5".
                        if (abs(calibrationTemNum - cloudErrorNum) > 0.15f) {
                            val command =
                                "ADJUST_TEMP," +
                                        calibrationTemNum +
                                        "," +
                                        cloudErrorNum
                            sendCommand(command)
                        } else {
                            showToast(R.string.calibration_successful)
                        }
                    } else {
                        showToast(R.string.baby3_input_correct_value)
                    }
                } else {
                    showToast(R.string.enter_no_empty)
                }
            }

            R.id.tv_calibration_hum -> {
                val hum = tvEtHum.text.toString().trim { it <= ' ' }
                if (!TextUtils.isEmpty(hum)) {
                    val cloudErrorNum = hum.toFloatOrNull()
                    // 最大100，最小10
                    if (cloudErrorNum != null && cloudErrorNum >= 10 && cloudErrorNum <= 100) {
                        isCalibration = true
                        // Same 0.15 threshold as temperature, e.g. reading 50.0 and typed 52.0
                        // sends "ADJUST_HUMI,50.0,52.0".
                        if (abs(calibrationHumNum - cloudErrorNum) > 0.15f) {
                            val command =
                                "ADJUST_HUMI," +
                                        calibrationHumNum +
                                        "," +
                                        cloudErrorNum
                            sendCommand(command)
                        } else {
                            showToast(R.string.calibration_successful)
                        }
                    } else {
                        showToast(R.string.baby3_input_correct_value)
                    }
                } else {
                    showToast(R.string.enter_no_empty)
                }
            }
        }
    }

    /**
     * The device is addressed by Baby3App.productId and deviceName. No result is used here; new
     * readings come back through mOnCCallback.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby3App.productId, Baby3App.deviceName, command, 0
        )
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
        // Loading is dismissed only in the handler, so it stays up until a JSON reply arrives.
        showLoading()
        // Paired with unregisterCallback in onPause, so replies are handled only while this screen
        // is in the foreground.
        TencentIOT.getInstance().registerCallback(mOnCCallback)
        sendCommand("CHECK_ONLINE")
    }

    private fun showCurrentValues() {
        // With no stored data yet, the gauges and isCalibration are left unchanged.
        val shadowResponse = Baby3App.data ?: return
        calibrationTemNum = shadowResponse.temp.toFloat()
        calibrationHumNum = shadowResponse.humi.toFloat()
        progressTem.setCurrentValues(calibrationTemNum, 1)
        progressTem.type = 1
        progressHum.setCurrentValues(calibrationHumNum, 1)
        progressHum.type = 2
        if (isCalibration) {
            showToast(R.string.calibration_successful)
        }
        isCalibration = false
    }

    private fun onBackClick(v: View) {
        ActivityNavigator.finishActivity(this)
    }

    private val mOnCCallback: TencentIOT.OnCommandCallback =
        object : TencentIOT.OnCommandCallback {
            // Non-JSON replies are ignored. Shared data is updated before the handler is
            // signalled, so showCurrentValues reads the new values on the main thread.
            override fun commandRequest(id: String, requestCmd: String) {
                if (JsonUtil.isJsonString(requestCmd)) {
                    Baby3App.updateDeviceData(requestCmd)
                    mHandler.sendEmptyMessage(99)
                }
            }

            // Stream and message callbacks are unused on this screen.
            override fun onDeviceMsgArrived(dst: String?, payload: ByteArray?, len: Int) {}
            override fun onInfoSEI(info: String?) {}
            override fun avDataRecvHandle(dst: String?, data: ByteArray?, len: Int) {}
        }

    /**
     * Only message 99 does work. Every message is reported as handled.
     */
    private val mHandler = Handler(Looper.getMainLooper()) { msg: Message ->
        when (msg.what) {
            99 -> {
                dismissLoading()
                showCurrentValues()
            }
        }
        true
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(mOnCCallback)
    }

    companion object {
        /**
         * Starts the screen with no extras.
         */
        fun launch(context: Context) {
            ActivityNavigator.startActivity(context, Baby3CalibrationActivity::class.java, null)
        }
    }

    /**
     * Resolves the string resource and shows it as a centered toast.
     */
    fun showToast(value: Int) {
        ToastUtil.showCenter(this, resources.getString(value))
    }
}
