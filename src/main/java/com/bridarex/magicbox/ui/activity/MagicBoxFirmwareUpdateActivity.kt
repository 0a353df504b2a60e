package com.bridarex.magicbox.ui.activity

import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.OtaVersionData
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import com.bridarex.mqtt.aliyun.magicbox.AliyunMqtt
import com.bridarex.mqtt.aliyun.magicbox.MqttCallbackAdapter
import com.bridarex.mqtt.aliyun.magicbox.model.CmdRespCommon
import com.blankj.utilcode.util.GsonUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The box's firmware: asks the box for its version and hardware over MQTT (report), the latest
 * firmware for that hardware from the vendor API, and on "update" sends the box the upgrade
 * command, then follows its progress in the box's reports until it runs the new version.
 */
class MagicBoxFirmwareUpdateActivity : BaseMagicBoxActivity() {

    enum class PageState { CHECKING, GET_VERSION_FAILED, LATEST, UPGRADE_AVAILABLE, OTA_UPDATING, OTA_SUCCESS }

    private var deviceData: DeviceData? = null
    var otaInfo: OtaVersionData? = null
    var latestVersion: String = ""
    var currentVersion: String = ""
    var updatingFlag = false
    var scanResult: ScanResult? = null
    var lastScanTime: Long = 0
    val progressBar: ProgressBar? get() = findViewById(R.id.otaProgressBar)

    private var hardwareVersion = 0
    private var versionChecked = false
    private var upgradeAvailable = false
    private var otaUpdating = false
    private var waitingForOta = true
    private var progressJob: Job? = null
    private val mqtt: AliyunMqtt? get() = AliyunMqttApplication.getInstance().mqttClient

    private val deviceAnswers = object : MqttCallbackAdapter() {
        override fun onDevReport(deviceId: String, topic: String, payload: String) {
            val client = mqtt ?: return
            lifecycleScope.launch { onDevReport(deviceData?.deviceId ?: "", deviceId, payload, client) }
        }

        override fun onMessage(deviceId: String, topic: String, payload: String) {
            val client = mqtt ?: return
            val answer = runCatching { GsonUtils.fromJson(payload, CmdRespCommon::class.java) }.getOrNull() ?: return
            if (deviceId == deviceData?.deviceId && answer.cmd == "UPGRADE" && answer.code == 0) {
                lifecycleScope.launch { onDevResp(client, deviceId) }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.magic_box_firmware_update_activity

    override fun initView() {
        setClickListeners(R.id.otaUpdateBtn)
    }

    override fun initData() {
        deviceData = getBundle()?.getSerializable("deviceData") as? DeviceData
        updatePageState(PageState.CHECKING)
        val client = mqtt
        val id = deviceData?.deviceId
        if (client == null || id == null) {
            updatePageState(PageState.GET_VERSION_FAILED)
            return
        }
        client.addListener(deviceAnswers)
        client.sendReportCommand(id)
    }

    fun deviceData(): DeviceData? = deviceData

    fun setOtaUpdating(updating: Boolean) {
        otaUpdating = updating
    }

    fun isWaitingForOtaResponse(): Boolean = waitingForOta

    fun isVersionChecked(): Boolean = versionChecked

    fun setVersionChecked(checked: Boolean) {
        versionChecked = checked
        waitingForOta = false
        // The box told its hardware: the latest firmware for it comes from the vendor API.
        lifecycleScope.launch { coroutine.withIo { loadOtaVersion(hardwareVersion) } }
    }

    fun setUpgradeAvailable(available: Boolean) {
        upgradeAvailable = available
    }

    fun setHardwareVersion(hw: Int) {
        hardwareVersion = hw
    }

    fun buildVersionText(): String = getString(R.string.device_ota_current_version, currentVersion)

    fun showVersionText(text: String) {
        findViewById<TextView>(R.id.otaVersionTv)?.text = text
    }

    fun isOtaInProgress(): Boolean = updatingFlag

    /** False: a newer firmware is there to install; true: the box runs the latest one (or is done updating). */
    fun setLoading(latest: Boolean) {
        if (latest) {
            updatePageState(if (updatingFlag || otaUpdating) PageState.OTA_SUCCESS else PageState.LATEST)
        } else if (latestVersion == version.VersionUtils.formatVersionNum(currentVersion)) {
            updatePageState(PageState.LATEST)
        } else {
            updatePageState(PageState.UPGRADE_AVAILABLE)
        }
    }

    fun startLoopQueryOtaProgress(mqtt: AliyunMqtt, deviceId: String) {
        if (progressJob?.isActive == true) return
        progressJob = lifecycleScope.launch { loopQueryOtaProgress(mqtt, deviceId) }
    }

    fun updatePageState(state: PageState) {
        val text = findViewById<TextView>(R.id.otaStateTv)
        val button = findViewById<View>(R.id.otaUpdateBtn)
        text?.text = when (state) {
            PageState.CHECKING -> getString(R.string.device_ota_checking)
            PageState.GET_VERSION_FAILED -> getString(R.string.device_ota_get_version_failed)
            PageState.LATEST -> getString(R.string.dialog_no_new_version)
            PageState.UPGRADE_AVAILABLE -> getString(R.string.device_ota_new_version, latestVersion)
            PageState.OTA_UPDATING -> getString(R.string.device_ota_updating)
            PageState.OTA_SUCCESS -> getString(R.string.device_ota_update_success)
        }
        button?.visibility = if (state == PageState.UPGRADE_AVAILABLE) View.VISIBLE else View.GONE
        progressBar?.visibility = if (state == PageState.OTA_UPDATING) View.VISIBLE else View.GONE
        if (state == PageState.OTA_SUCCESS) progressJob?.cancel()
    }

    override fun onClick(v: View) {
        if (v.id != R.id.otaUpdateBtn) return
        val client = mqtt ?: return
        val info = otaInfo ?: return
        val id = deviceData?.deviceId ?: return
        updatingFlag = true
        client.sendOtaCommand(id, info.url, hardwareVersion.toString())
    }

    override fun onDestroy() {
        mqtt?.removeListener(deviceAnswers)
        super.onDestroy()
    }

    companion object {
        fun start(data: DeviceData?) {
            val bundle = Bundle()
            bundle.putSerializable("deviceData", data)
            IntentHelper.startActivityWithExtras(bundle, MagicBoxFirmwareUpdateActivity::class.java)
        }
    }
}
