/*
 * Lets the user enter a target temperature or humidity, checks it, and sends an ADJUST command
 * through TencentIOT using the last reported reading as the base. While the screen is resumed,
 * commandCallback receives device replies. JSON replies are stored in Baby4App and then drawn on
 * the main thread by loadDeviceData. onResume registers the callback before sending CHECK_ONLINE
 * so that the reply filling currentTemp and currentHumi is caught. Until a reply arrives, both
 * bases stay 0. pendingResult connects a sent command to the success toast shown on the next
 * refresh.
 */
package com.bridarex.baby4.activity

import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DecimalInputFilter
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ArcProgressBar
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 设备温湿度校准界面
 *
 * 发送校准指令格式：
 * ```
 * "ADJUST_TEMP,当前温度,要调整的温度"
 * "ADJUST_HUMI,当前湿度,要调整的湿度"
 * ```
 **/
class Baby4CalibrationActivity : BaseActivity2() {

    private var titleLayout: TitleLayout? = null

    // 进度条 (圆环)
    private var tempProgressBar: ArcProgressBar? = null
    private var humiProgressBar: ArcProgressBar? = null

    // 输入框
    private var tempInput: AppCompatEditText? = null
    private var humiInput: AppCompatEditText? = null

    // 校准按钮
    private var tempCalibrateButton: TextView? = null
    private var humiCalibrateButton: TextView? = null

    // 当前环境值 (仅用于界面展示和发送校准指令的基准)
    private var currentTemp = 0f
    private var currentHumi = 0f

    /**
     * Set when an ADJUST command is sent. The next loadDeviceData run shows the success toast and
     * clears it, whichever JSON reply triggered that refresh.
     */
    private var pendingResult = false

    override fun getLayoutId(): Int = R.layout.baby4_activity_calibration

    override fun applyImmersionBar() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun onLayoutInit() {
        // 1. 初始化视图
        titleLayout = findViewById(R.id.tl_picture_and_sound)

        tempProgressBar = findViewById(R.id.progress_Tem)
        humiProgressBar = findViewById(R.id.progress_Hum)

        tempInput = findViewById(R.id.et_tem)
        humiInput = findViewById(R.id.et_hum)

        tempCalibrateButton = findViewById(R.id.tv_calibration_tem)
        humiCalibrateButton = findViewById(R.id.tv_calibration_hum)

        // 2. TitleLayout
        titleLayout?.setOnLeftViewClickListener { view ->
            onBackClicked(this, view)
        }

        // 3. 点击事件
        tempCalibrateButton?.setOnClickListener(this)
        humiCalibrateButton?.setOnClickListener(this)

        // 4. 样式初始化
        // 设置最大值
        tempProgressBar?.setMaxValues(75f)
        humiProgressBar?.setMaxValues(100f)

        // Only temperature allows a sign, because its accepted range reaches down to -20. The
        // humidity minimum is 10.
        tempInput?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
        humiInput?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

        tempInput?.filters = arrayOf<InputFilter>(DecimalInputFilter())
        humiInput?.filters = arrayOf<InputFilter>(DecimalInputFilter())
    }

    // 统一处理点击事件
    override fun onClick(v: View) {
        super.onClick(v)
        val id = v.id
        // Both branches follow the same steps: reject empty text, reject unparsable text, reject
        // out-of-range values, then send a command or report success directly.
        if (id == R.id.tv_calibration_tem) {
            val tempStr = tempInput?.text?.toString()?.trim() ?: ""
            if (tempStr.isEmpty()) {
                showToast(R.string.enter_no_empty)
                return
            }
            // toFloatOrNull gives null for text such as "-" or ".", and that shows the
            // correct-value toast.
            val newTemp = tempStr.toFloatOrNull() ?: run {
                showToast(R.string.baby3_input_correct_value)
                return
            }

            // 校验范围
            if (newTemp.toDouble() !in -20.0..55.0) {
                showToast(R.string.baby3_input_correct_value)
                return
            }

            // 只有偏差大于 0.15 才发指令
            if (abs(currentTemp - newTemp) > 0.15f) {
                pendingResult = true
                // 发送指令：基准当前温度（currentTemp），目标为新温度（newTemp）
                val cmd = "ADJUST_TEMP,${currentTemp},${newTemp}"
                sendCommand(cmd)
            } else {
                // 偏差很小，直接提示成功
                showToast(R.string.calibration_successful)
            }

        } else if (id == R.id.tv_calibration_hum) {
            val humStr = humiInput?.text?.toString()?.trim() ?: ""
            if (humStr.isEmpty()) {
                showToast(R.string.enter_no_empty)
                return
            }
            val newHum = humStr.toFloatOrNull() ?: run {
                showToast(R.string.baby3_input_correct_value)
                return
            }

            // 校验范围
            if (newHum.toDouble() !in 10.0..100.0) {
                showToast(R.string.baby3_input_correct_value)
                return
            }

            // 只有偏差大于 0.15 才发指令
            if (abs(currentHumi - newHum) > 0.15f) {
                pendingResult = true
                // 发送指令：基准当前湿度（currentHumi），目标为新湿度（newHum）
                val cmd = "ADJUST_HUMI,${currentHumi},${newHum}"
                sendCommand(cmd)
            } else {
                // 偏差很小，直接提示成功
                showToast(R.string.calibration_successful)
            }
        }
    }

    private fun sendCommand(command: String) {
        // Targets the device identified by the product id and device name held in Baby4App.
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            command,
            0
        )
    }

    override fun onResume() {
        super.onResume()
        Baby4App.addActivity(this)
        attachRequests()
        // Registering before CHECK_ONLINE ensures the reply to that query reaches commandCallback.
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("CHECK_ONLINE")
    }

    override fun onPause() {
        super.onPause()
        // From here until the next onResume, replies are not applied to this screen, and
        // pendingResult keeps its value.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(documentId: String?) {}

        override fun commandRequest(id: String, requestCmd: String) {
            // Non-JSON payloads are ignored and leave the screen and pendingResult unchanged.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                // 收到设备指令后在主线程刷新界面
                lifecycleScope.launch(Dispatchers.Main) {
                    dismissLoading()
                    loadDeviceData()
                }
            }
        }

        override fun onDeviceMsgArrived(documentId: String?, msg: ByteArray?, msgLen: Int) {}

        override fun avDataRecvHandle(opt: String?, payload: ByteArray?, payloadLen: Int) {}

    }

    private fun loadDeviceData() {
        // When no device data is stored, the previous readings and pendingResult are kept.
        val data = Baby4App.data?:return

        // 温湿度赋值
        currentTemp = data.temp.toFloat()
        currentHumi = data.humi.toFloat()

        tempProgressBar?.setCurrentValues(currentTemp, 1)
        tempProgressBar?.setType(1)

        humiProgressBar?.setCurrentValues(currentHumi, 1)
        humiProgressBar?.setType(2)

        // The toast appears only after a command was actually sent. A tap with a small deviation
        // has already shown its own toast.
        if (pendingResult) {
            showToast(R.string.calibration_successful)
        }
        pendingResult = false

    }

    private fun showToast(resId: Int) {
        ToastUtil.showCenter(this, resources.getString(resId))
    }

    companion object {
        /**
         * The view argument is ignored, and the activity simply finishes.
         */
        fun onBackClicked(activity: Baby4CalibrationActivity, v: View?) {
            activity.finish()
        }
    }
}
