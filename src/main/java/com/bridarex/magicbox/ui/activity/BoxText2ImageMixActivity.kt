/*
 * Collects memo text, lets the user pick a border from the server's label list, and prints both on
 * a box the user chooses. initData fills the shared labels list, and tapping a border stores that
 * label's url and id in borderUrl and printCode. The print tap runs these steps in order in one
 * coroutine: choose a box, check MQTT, create a MEMO record on the server, then call
 * printWithDevice with the new record id. loadingPopup holds the open print sheet until its last
 * callback clears it.
 */
package com.bridarex.magicbox.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.AppConfig
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.MemoImageLabelData
import com.bridarex.magicbox.data.PrintCreateReqData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.data.PrintImageTypeQy
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintPhoto
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintSelectDevice
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import coroutine.withIo
import coroutine.withMain
import kotlinx.coroutines.launch
import response.ResponseChecker

/**
 * A page that prints words with a picture border on the box (the memo): the text typed, a border
 * from the server's labels, then a box to print on: the record is made and the box gets the print
 * command over MQTT.
 */
open class BoxText2ImageMixActivity : BaseMagicBoxActivity() {

    /**
     * Filled from the start bundle in initData; onClick prints on the box picked in the device
     * sheet instead.
     */
    protected var deviceData: DeviceData? = null
    /**
     * The print sheet that is open now. printWithDevice sets it, and onPrintFinished clears it
     * when the sheet calls back.
     */
    var loadingPopup: BasePopupView? = null
    /**
     * Id of the tapped border label, as text. It stays null until a border is tapped and is then
     * passed to printWithDevice, with "" in its place when null.
     */
    var printCode: String? = null
    private var printerSn: String? = null
    /**
     * Url of the tapped border. It goes into the record and is the print sheet's picture, so
     * printing before any tap sends null.
     */
    private var borderUrl: String? = null
    /**
     * The adapter is built over this same list object, so showImageLabels must change it in place
     * rather than assign a new list.
     */
    private val labels = mutableListOf<MemoImageLabelData>()

    /** The words to print. */
    val memoContent: String? get() = findViewById<EditText>(R.id.memoEt)?.text?.toString()?.trim()?.ifEmpty { null }

    override fun getLayoutId(): Int = R.layout.magic_box_memo_activity

    override fun initView() {
        findViewById<RecyclerView>(R.id.memoBorderRv)?.apply {
            layoutManager = LinearLayoutManager(this@BoxText2ImageMixActivity, RecyclerView.HORIZONTAL, false)
            adapter = object : BaseQuickAdapter<MemoImageLabelData, BaseViewHolder>(R.layout.magic_box_memo_border_item, labels) {
                override fun convert(helper: BaseViewHolder, item: MemoImageLabelData) {
                    helper.setText(R.id.borderTitleTv, item.title)
                }
            }.apply {
                // position indexes labels directly, which is correct only because the adapter and
                // this page share one list.
                setOnItemClickListener { _, _, position ->
                    borderUrl = labels[position].url
                    printCode = labels[position].id.toString()
                }
            }
        }
        setClickListeners(R.id.printBtn)
    }

    override fun initData() {
        deviceData = getBundle()?.getSerializable("deviceData") as? DeviceData
        lifecycleScope.launch {
            // A failed call, or an answer without data, ends the coroutine and leaves the border
            // list as it was (empty on first load).
            val page = withIo { MagicBoxHttpUtils.getImageLabelList() }?.data ?: return@launch
            showImageLabels(page.list)
        }
    }

    fun showImageLabels(list: List<MemoImageLabelData>) {
        // Clearing and adding keep the same list object the adapter reads; the whole list is then
        // redrawn because every item may have changed.
        labels.clear()
        labels.addAll(list)
        findViewById<RecyclerView>(R.id.memoBorderRv)?.adapter?.notifyDataSetChanged()
    }

    /** The box's serial once it is reachable over MQTT, else null. */
    suspend fun fetchPrinterSn(deviceId: String): String? =
        if (AliyunMqttApplication.getInstance().mqttClient?.isConnected() == true) deviceId else null

    fun setPrinterSn(sn: String) {
        printerSn = sn
    }

    fun getBorderPreviewView(): ImageView? = findViewById(R.id.borderPreviewIv)

    /** The memo's record is made: the print sheet opens and the box gets the print command. */
    fun printWithDevice(device: DeviceData, printId: String, code: String) {
        val mqtt = AliyunMqttApplication.getInstance().mqttClient
        // The sheet gets the possibly null client and the border url as its picture. Of the four
        // callbacks, only the last does anything: it clears loadingPopup.
        loadingPopup = XPopupMagicBoxPrintPhoto.show(this, mqtt, "", borderUrl, device.deviceId, false, {}, {}, {}, { onPrintFinished() })
        if (mqtt?.isConnected() == true) {
            // The value returned by sendPrintCommand is handed to the sheet as its print status.
            XPopupMagicBoxPrintPhoto.updatePrintStatus(mqtt.sendPrintCommand(device.deviceId, printId))
        } else {
            ToastUtil.showCenter(this, getString(R.string.print_mqtt_error))
        }
    }

    fun onPrintFinished() {
        loadingPopup = null
    }

    override fun onClick(v: View) {
        if (v.id != R.id.printBtn) return
        // memoContent trims the text and turns empty into null, so a blank or space-only memo
        // makes the tap do nothing.
        val content = memoContent ?: return
        XPopupMagicBoxPrintSelectDevice.show(this, false) { device ->
            showLoading()
            lifecycleScope.launch {
                // fetchPrinterSn returns the device id itself when the MQTT client is connected,
                // so sn is null only when there is no connected client.
                val sn = fetchPrinterSn(device.deviceId)
                if (sn == null) {
                    dismissLoading()
                    ToastUtil.showCenter(this@BoxText2ImageMixActivity, getString(R.string.print_mqtt_error))
                    return@launch
                }
                setPrinterSn(sn)
                // The record is typed MEMO with source WONDERSOME_MOMENT and carries the border
                // url and the trimmed text. The remaining arguments are null or 0.
                val request = PrintCreateReqData(device.deviceId, AppConfig.getUserId(), getString(R.string.device_print_for_memo),
                    PrintImageType.MEMO.value, PrintImageTypeQy.WONDERSOME_MOMENT.value, borderUrl, content, null, 0, null, null)
                val result = withIo { MagicBoxHttpUtils.createRaw(request) }
                dismissLoading()
                // A null result ends with no message after loading is dismissed; a result that
                // fails the check shows the server's message instead.
                if (result != null && ResponseChecker.isSuccess(result)) {
                    // The sheet and view work run on the main thread; the new record's id is
                    // passed as text.
                    withMain { printWithDevice(device, result.data.id.toString(), printCode ?: "") }
                } else if (result != null) {
                    ToastUtil.showCenter(this@BoxText2ImageMixActivity, result.message)
                }
            }
        }
    }

    companion object {
        /**
         * page lets a subclass of this activity be opened with the same "deviceData" bundle key.
         */
        fun start(data: DeviceData?, page: Class<out BoxText2ImageMixActivity>) {
            val bundle = Bundle()
            bundle.putSerializable("deviceData", data)
            IntentHelper.startActivityWithExtras(bundle, page)
        }
    }
}
