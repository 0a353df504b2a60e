/*
 * Shows one print record and acts on it: favourite toggle, delete, and reprint. initData reads the
 * record from the bundle, sets currentImageType and isFavorite from it, and loads the picture in a
 * coroutine. Each button tap launches its work on lifecycleScope. A reprint first creates a new
 * record for the chosen box; reprintRaw then opens the print sheet, and the sheet's first callback
 * sends the MQTT print command with the new record's id. loadingPopup keeps that sheet so
 * updateWriteDataStatus can close it and show the result.
 */
package com.bridarex.magicbox.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintCreateRespData
import com.bridarex.magicbox.data.PrintData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintPhoto
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintSelectDevice
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import com.lxj.xpopup.core.BasePopupView
import coroutine.withIo
import device.connect.getImageUrlForType
import kotlinx.coroutines.launch
import response.ResponseChecker

/**
 * One print record: its picture, favourite, delete (the record goes back to the list), and
 * reprint on a box (a new record, then the print command over MQTT).
 */
class MagicBoxPrintDetailActivity : BaseMagicBoxActivity() {

    private var deviceData: DeviceData? = null
    /**
     * Null when the bundle holds no PrintData; initData then stops early and every button tap is
     * ignored.
     */
    var printData: PrintData? = null
    val currentPrintData: PrintData? get() = printData
    /**
     * Taken from the record's imageType; an unknown value falls back to ORIGINAL.
     */
    var currentImageType: PrintImageType = PrintImageType.ORIGINAL
    var isFavorite = false
    var isFavoritedState = false
    var loadingPopup: BasePopupView? = null
    val favoriteView: View? get() = findViewById(R.id.favoriteIv)
    val favoriteIcon: View? get() = favoriteView

    override fun getLayoutId(): Int = R.layout.magic_box_print_detail_activity

    override fun initView() {
        setClickListeners(R.id.favoriteIv, R.id.deleteBtn, R.id.printBtn)
    }

    override fun initData() {
        deviceData = getBundle()?.getSerializable("deviceData") as? DeviceData
        printData = getBundle()?.getSerializable("printData") as? PrintData
        val data = printData ?: return
        currentImageType = PrintImageType.values().firstOrNull { it.value == data.imageType } ?: PrintImageType.ORIGINAL
        // A null isFavorited counts as not a favourite.
        isFavorite = data.isFavorited == true
        favoriteAddUiUpdate()
        val photo = findViewById<ImageView>(R.id.printedPhotoIv)
        lifecycleScope.launch { loadOriginalImage(data, photo) }
    }

    fun getPrintImageType(): PrintImageType = currentImageType

    fun getPrintedPhotoView(): View? = findViewById(R.id.printedPhotoIv)

    fun getPrintButton(): View? = findViewById(R.id.printBtn)

    fun getImageUrlForType(data: PrintData, type: Int): String? = data.getImageUrlForType(type)

    /** The reprint's record is made: the print sheet sends it to the box. */
    fun reprintCreateRawResult(deviceData: DeviceData, http: PrintCreateRespData, imageUrl: String?) {
        // The new record's id goes on to the print step, with a missing image url replaced by "".
        reprintRaw(deviceData, http.data.id.toString(), imageUrl ?: "")
    }

    fun reprintRaw(deviceData: DeviceData, printId: String, imageUrl: String) {
        val mqtt = AliyunMqttApplication.getInstance().mqttClient
        // The print command is not sent here; it goes out only when the sheet invokes its first
        // callback.
        loadingPopup = XPopupMagicBoxPrintPhoto.show(this, mqtt, "", imageUrl, deviceData.deviceId, false,
            {
                // The client is captured when the sheet opens. If it is disconnected by the time
                // the callback runs, a toast shows instead of the command.
                if (mqtt?.isConnected() == true) {
                    XPopupMagicBoxPrintPhoto.updatePrintStatus(mqtt.sendPrintCommand(deviceData.deviceId, printId))
                } else {
                    ToastUtil.showCenter(this, getString(R.string.print_mqtt_error))
                }
            }, {}, {}, {})
    }

    fun showPrintResult() {
        ToastUtil.showCenter(this, getString(R.string.print_status_success))
    }

    override fun onClick(v: View) {
        val data = printData ?: return
        when (v.id) {
            R.id.favoriteIv -> lifecycleScope.launch {
                // isFavorite chooses between removing and adding; both launchers get the record's
                // id.
                if (isFavorite) favoriteRemoveLauncher(data.id) else favoriteAddLauncher(data.id)
            }
            R.id.deleteBtn -> {
                showLoading()
                // The loading shown just above stays up while the delete task runs on IO.
                lifecycleScope.launch { withIo { deletePrintRecordTask() } }
            }
            R.id.printBtn -> XPopupMagicBoxPrintSelectDevice.show(this, false) { device ->
                showLoading()
                // The record for the box picked in the sheet is created on IO.
                lifecycleScope.launch { withIo { reprintCreateRawSuspend(device) } }
            }
        }
    }

    companion object {
        fun start(deviceData: DeviceData?, printData: PrintData, activity: BaseMagicBoxActivity, listener: ActivityResultListener?) {
            val bundle = Bundle()
            bundle.putSerializable("deviceData", deviceData)
            bundle.putSerializable("printData", printData)
            IntentHelper.startActivityForResult(bundle, MagicBoxPrintDetailActivity::class.java, activity, listener)
        }

        /**
         * Same as start, with the same arguments.
         */
        fun launch(deviceData: DeviceData?, printData: PrintData, activity: BaseMagicBoxActivity, listener: ActivityResultListener?) =
            start(deviceData, printData, activity, listener)
    }
}

/** The write of a print over BLE is done: the sheet closes and the result shows. */
internal fun updateWriteDataStatus(activity: MagicBoxPrintDetailActivity) {
    // With no sheet open, only the result toast shows.
    activity.loadingPopup?.dismiss()
    activity.showPrintResult()
}
