/*
 * Previews a cropped photo and prints it on one box the user picks, either as taken or as a
 * server-made sketch. initData encodes the photo file to Base64, offers both print types, shows
 * the original, then starts the device refresh and the sketch load. selectDevice keeps exactly one
 * box in selectedDevices; that list drives the row text and whether the print button is enabled.
 * The print tap creates the record in a coroutine, then sendPrintRequest opens the print sheet
 * with the matching picture and sends the MQTT command. The sheet's last callback resets the
 * page's print state.
 */
package com.bridarex.magicbox.ui.activity

import android.bluetooth.le.ScanResult
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.util.ImageBase64Util
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssType
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintPhoto
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.magicbox.utils.PrintImageUtils
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import com.bridarex.mqtt.aliyun.magicbox.CheckMqttOnline
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.core.BasePopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import coroutine.withIo
import ext.setEnabledAlpha
import kotlinx.coroutines.launch
import java.io.File

/**
 * The cropped photo before it is printed: as taken or as the server's sketch of it, the boxes to
 * print on (a box that answers over MQTT is chosen by itself), and print: the pictures go to the
 * storage, the server makes the record, the box gets the print command.
 */
class MagicBoxPrintPreviewActivity : BaseMagicBoxActivity() {

    /** The user's boxes, the chosen one checked. */
    inner class DeviceAdapter : BaseQuickAdapter<DeviceData, BaseViewHolder>(R.layout.magic_box_print_select_device_item) {
        /**
         * Reads the adapter's own data. Assigning replaces it through setNewData, the adapter's
         * call for a new list.
         */
        var items: MutableList<DeviceData>
            get() = data
            set(value) = setNewData(value)

        override fun convert(helper: BaseViewHolder, item: DeviceData) {
            // A box with no name shows the default magic box name.
            helper.setText(R.id.deviceNameTv, item.deviceName ?: getString(R.string.dev_default_name_magic_box))
            // The box in selectedDevices shows the online text; every other row shows empty text.
            helper.setText(R.id.deviceStateTv, if (selectedDevices.contains(item)) getString(R.string.home_device_online) else "")
        }
    }

    /**
     * The photo file from the bundle, or "" when absent; decodeFile then returns null and nothing
     * is offered for printing.
     */
    private var photoPath = ""
    private var deviceData: DeviceData? = null
    var deviceList: MutableList<DeviceData> = mutableListOf()
    val selectedDevices: MutableList<DeviceData> = mutableListOf()
    /**
     * selectDevice sets this together with currentDevice, and the print tap requires it.
     */
    var selectedDevice: DeviceData? = null
    var currentDevice: DeviceData? = null
    var allSelected = false
    var sendEnabled = false
    /**
     * Empty until the sketch has loaded; while it is empty, the sketch mode tap is ignored.
     */
    var sketchBase64 = ""
    var originalBase64 = ""
    /**
     * 0 means sketch and 1 means original; initData starts it at 1.
     */
    var printMode = 0
    /**
     * Filled only when the photo decodes. While it is empty the print button stays disabled,
     * whatever box is chosen.
     */
    val printItems: MutableList<PrintImageType> = mutableListOf()
    var loadingPopup: BasePopupView? = null
    var lastScanTime = 0L
    val bleDevices: MutableList<ScanResult> = mutableListOf()
    val handler = Handler(Looper.getMainLooper())
    /**
     * Ends pull-to-refresh as a success; onDestroy removes any pending run.
     */
    val timeoutRunnable = Runnable { refreshLayout?.finishRefresh(true) }
    val adapter: DeviceAdapter? by lazy { DeviceAdapter() }
    /**
     * The same view as printButton.
     */
    val confirmButton: View? get() = printButton
    val printButton: View? get() = findViewById(R.id.printBtn)
    val previewImage: ImageView? get() = findViewById(R.id.previewIv)
    val refreshLayout: SmartRefreshLayout? get() = findViewById(R.id.smartRefreshLayout)
    val stateLayout: StateLayout? get() = findViewById(R.id.stateLayout)

    override fun getLayoutId(): Int = R.layout.magic_box_print_preview_activity

    override fun initView() {
        findViewById<RecyclerView>(R.id.deviceRv)?.apply {
            layoutManager = LinearLayoutManager(this@MagicBoxPrintPreviewActivity)
            adapter = this@MagicBoxPrintPreviewActivity.adapter
        }
        // position indexes deviceList, which is separate from the adapter's data, and passes
        // method 2.
        adapter?.setOnItemClickListener { _, _, position -> selectDevice(deviceList[position], 2) }
        refreshLayout?.setOnRefreshListener { refreshDevices() }
        setClickListeners(R.id.printBtn, R.id.modeSketchTv, R.id.modeOriginalTv)
    }

    override fun initData() {
        deviceData = getBundle()?.getSerializable("deviceData") as? DeviceData
        photoPath = getBundle()?.getString("path") ?: ""
        val photo = BitmapFactory.decodeFile(photoPath)
        if (photo != null) {
            // Plain Base64 without a prefix; a null result is stored as "".
            originalBase64 = ImageBase64Util.encodeBitmapToBase64(photo, withPrefix = false) ?: ""
            printItems.add(PrintImageType.SKETCH)
            printItems.add(PrintImageType.ORIGINAL)
        }
        // Mode 1 shows the original at once, because the sketch is not loaded yet.
        onPrintModeChanged(1)
        // A disabled button is drawn at half opacity.
        printButton?.setEnabledAlpha(printItems.isNotEmpty(), 0.5f)
        refreshDevices()
        lifecycleScope.launch { withIo { loadSketch() } }
    }

    /** The cropped photo put on the storage; its key is what the server makes the sketch from. */
    fun readSketchFile(): String {
        // The storage key is built from the box's id, or from "unknown" when no box was passed.
        val key = PrintImageUtils.buildSketchFilePath(deviceData?.deviceId ?: "unknown")
        // When the upload returns null, the built key is returned anyway.
        return OssUtils.upload(OssType.PRINTER, photoPath, key) ?: key
    }

    /** 0: the sketch is printed, 1: the photo as taken. */
    fun onPrintModeChanged(mode: Int) {
        printMode = mode
        // For example, mode 0 while sketchBase64 is still empty leaves the preview unchanged but
        // still moves the selected tab to sketch.
        val base64 = if (mode == 0) sketchBase64 else originalBase64
        if (base64.isNotEmpty()) previewImage?.setImageBitmap(ImageBase64Util.decodeBase64ToBitmap(base64))
        findViewById<TextView>(R.id.modeSketchTv)?.isSelected = mode == 0
        findViewById<TextView>(R.id.modeOriginalTv)?.isSelected = mode != 0
    }

    /** The boxes again from the phone's list, each asked over MQTT whether it is online. */
    fun refreshDevices() {
        lifecycleScope.launch {
            // The device list finishes loading on IO before the checks start, so every check sees
            // the new list.
            withIo { loadDeviceList() }
            // Each box is checked on its own, and every result goes to a DeviceSelectListener
            // holding the whole list and this page.
            deviceList.forEach { CheckMqttOnline.checkMqttOnline(it.deviceId, false, 10_000, DeviceSelectListener(deviceList, this@MagicBoxPrintPreviewActivity)) }
        }
    }

    /** A box to print on (method 1: over BLE, 2: over MQTT). */
    fun selectDevice(device: DeviceData, method: Int) {
        // The method is stored on the device object itself, so it stays with that instance in
        // deviceList.
        device.printMethodFlag = method
        selectedDevices.clear()
        selectedDevices.add(device)
        selectedDevice = device
        currentDevice = device
        // allSelected is true only when the single chosen box is the whole list: 1 of 1 gives
        // true, 1 of 3 gives false.
        updateSelectAll(selectedDevices)
        updateSendButton(selectedDevices)
    }

    fun updateSelectAll(selected: List<DeviceData>) {
        allSelected = selected.isNotEmpty() && selected.size == deviceList.size
        adapter?.notifyDataSetChanged()
    }

    fun updateSendButton(selected: List<DeviceData>) {
        // Printing needs both a chosen box and at least one print item.
        sendEnabled = selected.isNotEmpty() && printItems.isNotEmpty()
        printButton?.setEnabledAlpha(sendEnabled, 0.5f)
    }

    fun showScannedDevices() {
        // Results are given out in order, each to the first device that has no printBleDevice yet.
        // With 2 results and 3 free devices, the first two devices get one each; extra results
        // find no device and change nothing.
        bleDevices.forEach { result ->
            deviceList.firstOrNull { it.printBleDevice == null }?.printBleDevice = result
        }
        refreshAfterBleScan()
    }

    /** The record is made: the print sheet opens and the box gets the print command. */
    fun sendPrintRequest(device: DeviceData, printId: String, type: PrintImageType) {
        val mqtt = AliyunMqttApplication.getInstance().mqttClient
        // The sheet shows the picture that matches the type being printed.
        val picture = if (type == PrintImageType.SKETCH) sketchBase64 else originalBase64
        // Only the last callback does anything: it clears the sheet and rechecks the print button.
        loadingPopup = XPopupMagicBoxPrintPhoto.show(this, mqtt, picture, null, device.deviceId, false, {}, {}, {}, { resetPrintState() })
        if (mqtt?.isConnected() == true) {
            XPopupMagicBoxPrintPhoto.updatePrintStatus(mqtt.sendPrintCommand(device.deviceId, printId))
        } else {
            ToastUtil.showCenter(this, getString(R.string.print_mqtt_error))
        }
    }

    fun resetPrintState() {
        loadingPopup = null
        // The button state is worked out again from the current selection.
        updateSendButton(selectedDevices)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.modeSketchTv -> if (sketchBase64.isNotEmpty()) onPrintModeChanged(0)
            R.id.modeOriginalTv -> onPrintModeChanged(1)
            R.id.printBtn -> {
                // Without a chosen box, a toast shows and no loading starts.
                if (selectedDevice == null) {
                    ToastUtil.showCenter(this, getString(R.string.print_select_device))
                    return
                }
                showLoading()
                // printMode 0 prints SKETCH; any other value prints ORIGINAL.
                val type = if (printMode == 0) PrintImageType.SKETCH else PrintImageType.ORIGINAL
                lifecycleScope.launch { createRawInBackground(type) }
            }
        }
    }

    override fun onDestroy() {
        // Removes a pending timeout so it never runs on a destroyed page.
        handler.removeCallbacks(timeoutRunnable)
        super.onDestroy()
    }

    companion object {
        fun start(deviceData: DeviceData?, path: String) {
            // A missing file means the page is not opened, and no message is shown.
            if (!File(path).exists()) return
            val bundle = Bundle()
            bundle.putSerializable("deviceData", deviceData)
            bundle.putString("path", path)
            IntentHelper.startActivityWithExtras(bundle, MagicBoxPrintPreviewActivity::class.java)
        }
    }
}
