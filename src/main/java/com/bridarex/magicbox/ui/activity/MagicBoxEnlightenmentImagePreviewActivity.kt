/*
 * Shows a swipeable pager of enlightenment images passed in through extras, resizes the pager to
 * each image's orientation and shows a first-run guide until it is tapped. Printing runs in a
 * chain: a device-picker popup, then createRaw sends an HTTP request on IO, then a print-photo
 * dialog opens, then printByMethod sends the job over Bluetooth or MQTT. For Bluetooth,
 * printByMethod stores the payload in printContent and sets blePrintPending, and the GATT listener
 * writes it on the next characteristic read. A successful write dismisses the stored popupView and
 * returns to the main screen. currentPosition is updated by swipes and picks which image gets
 * printed.
 */
package com.bridarex.magicbox.ui.activity

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import ble.GattListener
import ble.BleConnectionManager
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SizeUtils
import com.hjq.bar.TitleBar
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.AppConfig
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.app.bindView
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.EnlightenmentItemData
import com.bridarex.magicbox.data.PrintCreateReqData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.data.PrintImageTypeQy
import com.bridarex.magicbox.data.PrintRecordCreateNotifyDevice
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.adapter.MagicBoxEnlightenmentImagePreviewAdapter
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintPhoto
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintSelectDevice
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import coroutine.withIO
import coroutine.withMain
import db.KeyValueStore
import response.ResponseChecker
import ext.TitleBarStyler
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ui.drawable.TitleBarAction
import resource.ResourceUtils
import ext.ViewUtils
import kotlin.time.Duration.Companion.seconds

class MagicBoxEnlightenmentImagePreviewActivity :BaseMagicBoxActivity() {

    companion object {
        /**
         * 首次进入引导是否展示的存储键
         */
        private val FIRST_GUIDE_KEY = AppConfig.instance.appKey() +
            "_isShowFirstGuide_${Companion::class.java.name}"

        /**
         * The list is wrapped in an ArrayList so it can go into the Bundle as Serializable.
         * initialPosition is not checked here; readArguments only scrolls to it when it is within
         * the list.
         */
        fun start(device: DeviceData?, imageList: List<EnlightenmentItemData>, initialPosition: Int) {
            val extras = Bundle().apply {
                putSerializable("deviceData", device)
                putSerializable("imageList", ArrayList(imageList))
                putInt("initialPosition", initialPosition)
            }
            IntentHelper.startActivityWithExtras(
                extras,
                MagicBoxEnlightenmentImagePreviewActivity::class.java
            )
        }
    }

    // 当前选中的位置
    private var currentPosition = 0
    private val titleBar:TitleBar? by bindView(R.id.titleBar)
    private val previewViewPager:ViewPager2? by bindView(R.id.previewViewPager)
    private val printBtn:View? by bindView(R.id.printBtn)
    // 首次进入引导图，点击后隐藏并记录已展示
    private val firstEnterGuide:ConstraintLayout? by bindView(R.id.firstEnterGuide)
    private val previewAdapter = MagicBoxEnlightenmentImagePreviewAdapter()

    private var deviceData: DeviceData? = null
    // 传递过来的图片列表
    private var imageList: List<EnlightenmentItemData> = emptyList()
    private var printContent: String = ""
    private var popupView: BasePopupView? = null
    /**
     * Set only on the Bluetooth print path and cleared on first use, so later characteristic reads
     * do not resend the payload.
     */
    private var blePrintPending = false

    // 蓝牙回调监听器
    private val mBluetoothCallback = object : GattListener {
        override fun onServicesDiscovered() {
        }

        override fun onCharacteristicChanged(data: ByteArray?, isSuccess: Boolean,characteristic: BluetoothGattCharacteristic?) {
        }

        // A characteristic read is treated as the sign that the connection is ready. The pending
        // JSON payload is written once, encoded with Kotlin's default UTF-8.
        override fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic?) {
            if (blePrintPending) {
                blePrintPending = false
                val bytes = printContent.toByteArray()
                BleConnectionManager.write(bytes)
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?, state: Int) {
        }

        override fun onRssiRead(rssi: Int, status: Int) {
        }

        // Only a successful write leaves the screen; a failed write keeps the dialog open. The
        // 2-second delay runs before the popup is dismissed and the main screen opens.
        override fun onWriteDataStatus(data: ByteArray?, isSuccess: Boolean) {
            if (isSuccess) {
                lifecycleScope.launch {
                    delay(2.seconds)
                    withMain {
                        popupView?.dismiss()
                        returnToMain()
                    }
                }
            }
        }

        override fun onMtuChanged(mtuValue: Int) {
        }
    }

    override fun getLayoutId(): Int = R.layout.magic_box_enlightenment_image_preview_activity

    /**
     * If the bundle or the image list is missing, imageList stays empty and the adapter gets no
     * data.
     */
    override fun readArguments() {
        val extras = getBundle() ?: return
        deviceData = extras.getSerializable("deviceData") as DeviceData?
        val images = extras.getSerializable("imageList") as? ArrayList<EnlightenmentItemData>
        if (images != null) {
            imageList = images
            currentPosition = extras.getInt("initialPosition", 0)
            previewAdapter.setNewData(imageList)
            // 跳转到指定的初始位置
            val size = imageList.size
            // For example, with 5 images a position of 5 or -1 skips both the scroll and the
            // height adjustment.
            if (currentPosition in 0 until size) {
                previewViewPager?.setCurrentItem(currentPosition, false)
                // 首次显示时也调整高度
                onPageSelected(currentPosition)
            }
        }
    }

    override fun initViews() {
        // 引导未展示过时显示首次进入引导
        val showGuide = KeyValueStore.getInstance().getBoolean(FIRST_GUIDE_KEY, true)
        firstEnterGuide?.apply {
            visibility = if (showGuide) View.VISIBLE else View.GONE
        }
        titleBar?.run {
            ViewUtils.applyTopInset(this)
        }
        titleBar?.let { TitleBarStyler.apply(it) }
        titleBar?.setOnTitleBarListener(object : TitleBarAction {
            override fun onLeftClick(titleBar: TitleBar) {
                super.onLeftClick(titleBar)
                goBack()
            }
        })

        previewViewPager?.adapter = previewAdapter
        // Keeps currentPosition in step with swipes, because createRaw reads it to choose the
        // image to print.
        previewViewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                currentPosition = position
                this@MagicBoxEnlightenmentImagePreviewActivity.onPageSelected(position)
            }
        })
        setClickListeners(R.id.printBtn, R.id.firstEnterGuide)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.printBtn -> {
                printPopupView()
            }
            R.id.firstEnterGuide -> {
                // 点击关闭引导并写入已展示标记
                firstEnterGuide?.visibility = View.GONE
                KeyValueStore.getInstance().putBoolean(FIRST_GUIDE_KEY, false)
            }
        }
    }

    /**
     * 打印：弹窗选择设备
     */
    private fun printPopupView(){
        XPopupMagicBoxPrintSelectDevice.show(
            this,
            false,
            { deviceData -> createRaw(deviceData) },
        )
    }

    /**
     * Builds a print record for the image at currentPosition, identified by its URL. A null
     * response only hides the loading indicator. A failed response shows its message. On success
     * the returned id becomes the printId for the dialog. The dialog's retry callback also calls
     * this method again with the same device.
     */
    private fun createRaw(deviceData: DeviceData) {
        val data = imageList[currentPosition]
        showLoading()
        lifecycleScope.launch {
            withIO {
                val response = MagicBoxHttpUtils.createRaw(
                    PrintCreateReqData(
                        deviceData.deviceId,
                        AppConfig.instance.appKey(),
                        ResourceUtils.getString(R.string.device_print_for_enlightenment),
                        PrintImageType.MEMO.value,
                        PrintImageTypeQy.WONDERSOME_MOMENT.value,
                        null,
                        data.url,
                        null,
                        0,
                        null,
                        null,
                    )
                )
                hideLoading()
                if (response != null) {
                    if (ResponseChecker.isSuccess(response)) {
                        withMain {
                            showPrintPhotoDialog(deviceData, response.data.id.toString(), data.url)
                        }
                    } else {
                        ToastUtil.showCenter(getActivityContext(), response.message)
                    }
                }
            }
        }
    }

    /**
     * popupView is kept so the Bluetooth write callback can dismiss it. The third callback re-runs
     * createRaw and the fourth returns to the main screen; the second does nothing.
     */
    private fun showPrintPhotoDialog(data: DeviceData, printId: String, rawUrl: String) {
        val aliyun = AliyunMqttApplication.getInstance()
        popupView = XPopupMagicBoxPrintPhoto.show(
            this,
            aliyun.mqttClient,
            "",
            rawUrl,
            data.deviceId,
            true,
            { printByMethod(data, printId) },
            { },
            { createRaw(data) },
            { returnToMain() },
        )
    }

    /**
     * printMethodFlag 1 means Bluetooth and 2 means MQTT; any other value sends nothing.
     */
    private fun printByMethod(data: DeviceData, printId: String) {
        when (data.printMethodFlag) {
            // 蓝牙打印
            1 -> {
                printContent = GsonUtils.toJson(PrintRecordCreateNotifyDevice(printId))
                blePrintPending = true
                // The listener is registered before connecting so the characteristic read that
                // triggers the write is not missed.
                BleConnectionManager.addListener(mBluetoothCallback)
                BleConnectionManager.connect(data.printBleDevice?.device)
            }
            // MQTT 打印
            2 -> {
                val mqtt = AliyunMqttApplication.getInstance().mqttClient
                // MQTT printing needs a connected client; otherwise only an error prompt is shown
                // and nothing is sent.
                if (mqtt != null && mqtt.isConnected()) {
                    val result = mqtt.sendPrintCommand(data.deviceId, printId)
                    XPopupMagicBoxPrintPhoto.showResult(result)
                } else {
                    ToastUtil.showWithIconPrompt(ResourceUtils.getString(R.string.print_mqtt_error))
                }
            }
        }
    }

    /**
     * ViewPager 页面切换时调用，根据图片比例动态调整容器高度
     */
    private fun onPageSelected(position: Int) {
        // Posting defers the resize until the pager has been laid out and has a width.
        // Out-of-range positions and an unbound pager are ignored.
        val item = imageList.getOrNull(position) ?: return
        val pager = previewViewPager ?: return
        pager.post { adjustPagerHeight(pager, item) }
    }

    /**
     * 根据图片方向（横向/竖向）动态计算 ViewPager 高度
     *
     * @param item isInverted 为 0 时横向(4:3)，为 1 时竖向(3:4)
     */
    private fun adjustPagerHeight(pager: ViewPager2, item: EnlightenmentItemData) {
        // Before layout the width is 0, so the method returns and leaves the height unchanged.
        val containerWidth = pager.width
        if (containerWidth <= 0) return

        val horizontalPadding = SizeUtils.dp2px(17f) * 2 // 左右各 17dp
        val availableWidth = containerWidth - horizontalPadding

        // Any isInverted value other than 1 is treated as landscape.
        val aspectRatio = if (item.isInverted == 1) {
            // 1 竖向 3:4
            3f / 4f
        } else {
            // 0 横向 4:3
            4f / 3f
        }

        // For example, a 1080 px width at density 3 loses 2×51 px of padding, leaving 978. That
        // gives 978 ÷ 4/3 = 733 px in landscape, or 978 ÷ 3/4 = 1304 px in portrait.
        val newHeight = (availableWidth / aspectRatio).toInt()
        val lp = pager.layoutParams
        lp.height = newHeight
        pager.layoutParams = lp
        pager.requestLayout()
    }

    /**
     * Passes the device data the screen was opened with, not the device chosen for printing, then
     * closes this screen. A null deviceData passes null.
     */
    private fun returnToMain() {
        val updatedDeviceData = deviceData?.copy()
        MagicBoxMainActivity.start(updatedDeviceData)
        finish()
    }

    /**
     * The Bluetooth connection is disconnected and released even if this screen never printed over
     * Bluetooth.
     */
    override fun onDestroy() {
        super.onDestroy()
        // activity销毁时移除listener并释放资源
        BleConnectionManager.removeListener(mBluetoothCallback)
        BleConnectionManager.disconnect()
        BleConnectionManager.release()
    }
}
