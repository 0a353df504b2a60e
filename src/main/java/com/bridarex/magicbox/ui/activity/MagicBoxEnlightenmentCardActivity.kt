/*
 * Shows the items of one card in a two-column grid, loaded 20 per page from the server by card id,
 * and lets the user print an item on a chosen device. Printing runs in stages: pick a device,
 * create a print record on the server (createPrint), then open the print popup (showPrintPopup).
 * From that popup the job is sent by Bluetooth or by MQTT, depending on the device's
 * printMethodFlag. On the Bluetooth path, printPayload and bleWritePending are shared with
 * bluetoothCallback, which writes the payload once the link is ready and, after a write that needs
 * a response, returns to the main screen. onDestroy detaches and releases the Bluetooth manager.
 */
package com.bridarex.magicbox.ui.activity

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SizeUtils
import com.hjq.bar.TitleBar
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.core.BasePopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.AppConfig
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.app.lazyView
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.EnlightenmentData
import com.bridarex.magicbox.data.EnlightenmentItemData
import com.bridarex.magicbox.data.PrintCreateReqData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.data.PrintImageTypeQy
import com.bridarex.magicbox.data.PrintRecordCreateNotifyDevice
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.adapter.MagicBoxEnlightenmentCardPrintAdapter
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintPhoto
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintSelectDevice
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import ble.BleConnectionManager
import coroutine.withBackground
import coroutine.withMain
import ui.common.SpacingItemDecoration
import ble.GattListener
import response.ResponseChecker
import ext.TitleBarStyler
import ui.drawable.TitleBarAction
import resource.ResourceUtils
import ext.ViewUtils
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MagicBoxEnlightenmentCardActivity : BaseMagicBoxActivity() {

    private val titleBarView by lazyView<TitleBar?>(R.id.titleBar)
    private val refreshLayoutView by lazyView<SmartRefreshLayout?>(R.id.smartRefreshLayout)
    private val stateLayoutView by lazyView<StateLayout?>(R.id.stateLayout)
    private val recyclerView by lazyView<RecyclerView?>(R.id.enlightenmentCardRV)

    /**
     * Built once in setupRecyclerView over the same itemList instance, so loadContent changes the
     * adapter's data by mutating itemList.
     */
    private var adapter: MagicBoxEnlightenmentCardPrintAdapter? = null
    private var deviceData: DeviceData? = null
    private var cardData: EnlightenmentData? = null
    /**
     * Copied from cardData in initData, or 0 when no card was passed; every page request uses it.
     */
    private var cardId = 0
    private var printPopup: BasePopupView? = null
    private val itemList = mutableListOf<EnlightenmentItemData>()
    /**
     * One-based page index: refresh resets it to 1, load-more increments it, and a failed
     * load-more decrements it back.
     */
    private var page = 1
    /**
     * JSON of the print notification, set just before connecting, and written to the device by
     * bluetoothCallback.
     */
    private var printPayload: String = ""
    /**
     * One-shot flag: set when a Bluetooth print starts and cleared on the first characteristic
     * read, so later reads do not resend the same payload.
     */
    private var bleWritePending = false

    private val bluetoothCallback = object : GattListener {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int) = Unit

        override fun onServicesDiscovered() = Unit

        // The payload is written on the first characteristic read after a print was requested, not
        // on connection, so the write waits until the link can be read.
        override fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic) {
            if (bleWritePending) {
                bleWritePending = false
                val payload = printPayload.toByteArray(Charsets.UTF_8)
                BleConnectionManager.write(payload)
            }
        }

        override fun onCharacteristicChanged(data: ByteArray, needRsp: Boolean, characteristic: BluetoothGattCharacteristic) = Unit

        override fun onMtuChanged(mtu: Int) = Unit

        // Only writes flagged needRsp end the flow: after a 2 second wait the popup is dismissed
        // and the main screen is opened on the main thread.
        override fun onDataWritten(data: ByteArray, needRsp: Boolean) {
            if (needRsp) {
                lifecycleScope.launch {
                    delay(2.seconds)
                    withMain {
                        printPopup?.dismiss()
                        returnToMain()
                    }
                }
            }
        }

        override fun onRssiRead(rssi: Int, status: Int) = Unit
    }

    /**
     * Passes a copy() of the current device to the main screen (null if none was passed in) and
     * closes this screen.
     */
    private fun returnToMain() {
        val copiedDeviceData = deviceData?.copy()
        MagicBoxMainActivity.start(copiedDeviceData)
        finish()
    }

    /**
     * Builds the print request on a background coroutine from the device id, the user id, a
     * localized title, the image type constants and the item's url, with the other fields left
     * null or 0. On success it opens the print popup with the new record id. On a failed response
     * it shows the server message. On a null response it only hides the loading view.
     */
    private fun createPrint(deviceData: DeviceData, itemData: EnlightenmentItemData) {
        showLoading()
        lifecycleScope.launch {
            withBackground {
                val req = PrintCreateReqData(
                    deviceData.deviceId,
                    AppConfig.getUserId(),
                    ResourceUtils.getString(R.string.device_print_for_enlightenment),
                    PrintImageType.MEMO.value,
                    PrintImageTypeQy.WONDERSOME_MOMENT.value,
                    null,
                    itemData.url,
                    null,
                    0,
                    null,
                    null
                )
                val response = MagicBoxHttpUtils.createRaw(req)
                hideLoading()
                if (response != null) {
                    if (ResponseChecker.isSuccess(response)) {
                        withMain {
                            // The server's numeric record id becomes the string printId that both
                            // the Bluetooth and MQTT commands carry.
                            showPrintPopup(deviceData, response.data.id.toString(), itemData)
                        }
                    } else {
                        ToastUtil.showCenter(activityContext(), response.message)
                    }
                }
            }
        }
    }

    /**
     * Opens the print popup for one created record and wires four callbacks: send the job, an
     * empty one, retry by creating a fresh record for the same device and item, and return to the
     * main screen.
     */
    private fun showPrintPopup(deviceData: DeviceData, printId: String, itemData: EnlightenmentItemData) {
        val mqttClient = AliyunMqttApplication.getInstance().mqttClient
        this.printPopup = XPopupMagicBoxPrintPhoto.show(
            this,
            mqttClient,
            "",
            itemData.url,
            deviceData.deviceId,
            true,
            {
                // Flag 1 sends over Bluetooth, flag 2 over MQTT, and any other value does nothing.
                when (deviceData.printMethodFlag) {
                    1 -> {
                        val notifyDevice = PrintRecordCreateNotifyDevice(printId)
                        printPayload = GsonUtils.toJson(notifyDevice)
                        // The pending flag and the listener are set before connect so that the
                        // read callback after connecting finds the payload ready to write.
                        bleWritePending = true
                        BleConnectionManager.addListener(bluetoothCallback)
                        BleConnectionManager.connect(deviceData.printBleDevice?.device)
                    }
                    2 -> {
                        val currentMqttClient = AliyunMqttApplication.getInstance().mqttClient
                        // The MQTT client is fetched and checked again at send time, because the
                        // one captured when the popup opened may have disconnected since.
                        if (currentMqttClient?.isConnected() == true) {
                            val result = currentMqttClient.sendPrintCommand(deviceData.deviceId, printId)
                            // The popup is updated with the result of the send command.
                            XPopupMagicBoxPrintPhoto.update(result)
                        } else {
                            ToastUtil.showWithIconPrompt(ResourceUtils.getString(R.string.print_mqtt_error))
                        }
                    }
                    else -> Unit
                }
            },
            {
            },
            { createPrint(deviceData, itemData) },
            { returnToMain() }
        )
    }

    private fun findRecyclerView(): RecyclerView? = recyclerView

    private fun findRefreshLayout(): SmartRefreshLayout? = refreshLayoutView

    private fun findStateLayout(): StateLayout? = stateLayoutView

    private fun findTitleBar(): TitleBar? = titleBarView

    override fun getLayoutId(): Int = R.layout.magic_box_enlightenment_card_activity

    /**
     * Reads the device and card extras put by start, then sets the title and starts the first
     * load.
     */
    override fun initData() {
        getBundle()?.let {
            deviceData = it.getSerializable("deviceData") as DeviceData?
            cardData = (it.getSerializable("cardData") as EnlightenmentData?)
            cardId = this.cardData?.id ?: 0
        }

        // 在 initData() 方法中获取 cardName 并更新标题
        val cardData = cardData
        val cardName = cardData?.name
        // With a non-empty card name the title is the label, a middle dot and the name; otherwise
        // it is the label alone.
        if (cardData != null && cardName != null && cardName.isNotEmpty()) {
            findTitleBar()?.setTitle("${ResourceUtils.getString(R.string.printer_enlightenment_card)}·${this.cardData?.name}")
        } else {
            findTitleBar()?.setTitle(ResourceUtils.getString(R.string.printer_enlightenment_card))
        }

        // The refresh this starts runs the listener from setupRefresh, which loads page 1 of
        // cardId.
        findRefreshLayout()?.autoRefresh()
    }

    override fun initView() {
        rootView()?.let { ViewUtils.fitTop(it) }
        findRefreshLayout()?.let { ViewUtils.fitBottom(it) }
        findTitleBar()?.let { TitleBarStyler.apply(it) }

        // 设置标题栏监听器
        findTitleBar()?.setOnTitleBarListener(object : TitleBarAction {
            override fun onLeftClick(titleBar: TitleBar) {
                super.onLeftClick(titleBar)
                goBack()
            }
        })

        // 初始化刷新和加载更多
        setupRefresh()

        // 初始化 RecyclerView
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Existing decorations are removed first so that repeated setup does not stack the 9dp
        // spacing.
        findRecyclerView()?.clearItemDecorations()
        findRecyclerView()?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        findRecyclerView()?.addItemDecoration(SpacingItemDecoration(
            SizeUtils.dp2px(9f),
            SizeUtils.dp2px(9f)
        ))
        // The adapter and its listeners are created only once; later calls just reattach it to the
        // list.
        if (adapter == null) {
            adapter = MagicBoxEnlightenmentCardPrintAdapter(itemList)
            // Tapping an item opens the preview with the whole list and the tapped position.
            adapter?.setOnItemClickListener { _, _, position ->
                MagicBoxEnlightenmentImagePreviewActivity.start(
                    deviceData,
                    itemList,
                    position
                )
            }
            adapter?.setOnItemChildClickListener { _, view, position ->
                val id = view.id
                // Only the print button reacts: after a device is chosen, a print record is
                // created for the item at that position.
                if (id == R.id.itemPrintTv) {
                    XPopupMagicBoxPrintSelectDevice.show(this, false, { deviceData ->
                        createPrint(deviceData, itemList[position])
                    })
                }
            }
        }
        findRecyclerView()?.adapter = adapter
    }

    private fun setupRefresh() {
        findRefreshLayout()?.setEnableRefresh(true)
        // Load-more stays off until a full page has been received.
        findRefreshLayout()?.setEnableLoadMore(false)
        findRefreshLayout()?.setOnRefreshListener {
            loadContent(cardId, false)
        }
        findRefreshLayout()?.setOnLoadMoreListener {
            loadContent(cardId, true)
        }
    }

    /**
     * Sets page, fetches 20 items, then ends the refresh or load-more animation with the success
     * flag. On success a refresh replaces the list and a load-more appends to it. Load-more is
     * enabled only when exactly 20 items came back, e.g. 20 allows another page while 13 ends
     * paging. On failure the empty view is shown, and a load-more rolls page back, e.g. a failed
     * fetch of page 3 leaves page at 2.
     */
    private fun loadContent(cardId: Int, loadMore: Boolean) {
        page = if (loadMore) page + 1 else 1
        lifecycleScope.launch {
            withBackground {
                val result =
                    MagicBoxHttpUtils.enlightenmentDirContent(cardId, page, 20)
                withMain {
                    if (loadMore) {
                        findRefreshLayout()?.finishLoadMore(result != null && ResponseChecker.isSuccess(result))
                    } else {
                        findRefreshLayout()?.finishRefresh(result != null && ResponseChecker.isSuccess(result))
                    }
                }
                if (result != null && ResponseChecker.isSuccess(result)) {
                    withMain {
                        if (!loadMore) {
                            itemList.clear()
                        }
                        itemList.addAll(result.data.list)
                        findRefreshLayout()?.setEnableLoadMore(result.data.list.size == 20)
                        if (itemList.isEmpty()) {
                            findStateLayout()?.showEmpty()
                        } else {
                            findStateLayout()?.showContent()
                        }
                        adapter?.setNewData(itemList)
                    }
                } else {
                    withMain {
                        findStateLayout()?.showEmpty()
                    }
                    // Without this rollback, the next load-more would skip the page that failed.
                    if (loadMore) page--
                }
            }
        }
    }

    /**
     * Always removes index 0 until the count reaches zero, which avoids shifting indices while
     * deleting.
     */
    private fun RecyclerView.clearItemDecorations() {
        while (itemDecorationCount > 0) {
            removeItemDecorationAt(0)
        }
    }

    /**
     * The listener is removed before release and disconnect, so the callbacks that follow no
     * longer reach this closed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        BleConnectionManager.removeListener(bluetoothCallback)
        BleConnectionManager.release()
        BleConnectionManager.disconnect()
    }

    companion object {
        /**
         * Puts both objects in as Serializable extras under the keys that initData reads back.
         */
        fun start(deviceData: DeviceData?, cardData: EnlightenmentData) {
            val extras = Bundle().apply {
                putSerializable("deviceData", deviceData)
                putSerializable("cardData", cardData)
            }
            IntentHelper.startActivityWithExtras(extras, MagicBoxEnlightenmentCardActivity::class.java)
        }
    }

}
