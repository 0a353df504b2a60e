/*
 * Shows a swipeable preview of favorited print images, lets the user unfavorite or re-favorite the
 * image on screen, and sends that image to a printer. Data arrives through the bundle built by
 * `launch`, is read back in `initData`, and feeds the pager adapter. Each page change re-queries
 * the server for the favorite state, which drives the title-bar icon and the `favorited` flag read
 * by `toggleFavorite`. Printing runs from device selection through `createRawPrint` and the print
 * popup to `handlePrintMethod`, which sends over Bluetooth or MQTT. After a successful Bluetooth
 * write the screen returns to the main activity.
 */
package com.bridarex.magicbox.ui.activity

import android.app.Dialog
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
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.AppConfig
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.app.bindView
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.magicbox.data.PrintCreateReqData
import com.bridarex.magicbox.data.PrintImageType
import com.bridarex.magicbox.data.PrintImageTypeQy
import com.bridarex.magicbox.data.PrintRecordCreateNotifyDevice
import com.bridarex.magicbox.data.PrintRecordFavoriteData
import com.bridarex.magicbox.http.MagicBoxHttpUtils
import com.bridarex.magicbox.ui.adapter.MagicBoxFavoriteImagePreviewAdapter
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintPhoto
import com.bridarex.magicbox.ui.dialog.XPopupMagicBoxPrintSelectDevice
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import coroutine.withIO
import coroutine.withMain
import event.FavoriteChangeNotifier
import response.ResponseChecker
import ext.TitleBarStyler
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listener.DialogActionListener
import db.KeyValueStore
import resource.ResourceUtils
import ext.ViewUtils
import kotlin.time.Duration.Companion.seconds

class MagicBoxFavoriteImagePreviewActivity : BaseMagicBoxActivity() {

    companion object Launcher {
        /**
         * Computed once, when the companion is first initialized, from the user id and the
         * companion's class name, so the guide flag is stored per user id.
         */
        private val firstGuideKey =
            AppConfig.getUserId() + "_isShowFirstGuide_" + Launcher::class.java.name
        /**
         * The list is copied into an `ArrayList` so it can be stored as a `Serializable` extra;
         * `initData` reads it back under the same keys.
         */
        fun launch(deviceData: DeviceData?, imageList: List<PrintRecordFavoriteData>, initialPosition: Int) {
            val bundle = Bundle()
            bundle.putSerializable("deviceData", deviceData)
            bundle.putSerializable("imageList", ArrayList(imageList))
            bundle.putInt("initialPosition", initialPosition)
            IntentHelper.startActivityWithExtras(bundle, MagicBoxFavoriteImagePreviewActivity::class.java)
        }
    }

    private val titleBar: TitleBar? by bindView(R.id.titleBar)
    private val previewViewPager: ViewPager2? by bindView(R.id.previewViewPager)
    private val printBtn: ConstraintLayout? by bindView(R.id.printBtn)
    private val firstEnterGuide: ConstraintLayout? by bindView(R.id.firstEnterGuide)
    /**
     * Receives the whole image list in `initData`; pager positions index straight into
     * `imageList`.
     */
    private val previewAdapter = MagicBoxFavoriteImagePreviewAdapter()
    /**
     * Index into `imageList` for the page on screen. The favorite, query and print calls all read
     * it.
     */
    private var currentPosition = 0
    private var imageList: List<PrintRecordFavoriteData> = emptyList()
    /**
     * Mirrors the server's favorite state for the current page. It decides whether a title-bar tap
     * removes, which asks for confirmation, or adds, which does not.
     */
    private var favorited: Boolean = false
    // Images whose favorite was removed on this screen
    private var favoriteImages: MutableList<PrintRecordFavoriteData> = mutableListOf()

    private var deviceData: DeviceData? = null
    /**
     * JSON print command prepared in `handlePrintMethod`. It is written only once the Bluetooth
     * characteristic reports ready.
     */
    private var printPayload: String = ""
    /**
     * Kept so the Bluetooth write callback can dismiss the print popup before leaving the screen.
     */
    private var popupView: BasePopupView? = null
    /**
     * Set when a Bluetooth print is requested, so a ready characteristic leads to writing
     * `printPayload`.
     */
    private var printing: Boolean = false
    private val bluetoothCallback = object : GattListener {
        override fun onDisconnected()
        {
        }

        override fun onDataReceived(data: ByteArray, success: Boolean, characteristic: BluetoothGattCharacteristic)
        {
        }

        override fun onWriteDataStatus(data: ByteArray, success: Boolean)
        {
            // Only a successful write ends the flow; a failed write leaves the popup open.
            if (success) {
                lifecycleScope.launch {
                    // Waits two seconds after the write before closing the popup and leaving the
                    // screen.
                    delay(2.seconds)
                    withMain {
                        popupView?.dismiss()
                        returnDeviceAndFinish()
                    }
                }
            }
        }

        override fun onConnected(
            gatt: BluetoothGatt, status: Int
        )
        {
        }

        override fun onConnectFailed(code: Int)
        {
        }

        override fun onMtuChanged(
            mtu: Int, status: Int
        )
        {
        }

        override fun onWriteCharacteristicReady(characteristic: BluetoothGattCharacteristic)
        {
            if (printing) {
                BleConnectionManager.writeData(printPayload.toByteArray())
            }
        }
    }

    private fun returnDeviceAndFinish()
    {
        // Returns the device to the main activity with `printBleDevice` set to null.
        val hashMap = deviceData?.copy(printBleDevice = null)
        MagicBoxMainActivity.start(hashMap)
        finish()
    }

    override fun initData()
    {
        // Without a bundle the screen keeps an empty list.
        val bundle = getBundle() ?: return
        deviceData = bundle.getSerializable("deviceData") as DeviceData?
        val list = bundle.getSerializable("imageList") as? ArrayList<PrintRecordFavoriteData>
        // If the extra is missing or not an `ArrayList`, the adapter gets no data and the position
        // stays 0.
        if (list != null) {
            imageList = list
            currentPosition = bundle.getInt("initialPosition", 0)
            previewAdapter.setNewData(imageList)
            // The pager jumps to the requested page only when the index is valid. For example,
            // with 3 images, positions 0 to 2 are accepted.
            if (currentPosition in 0 until imageList.size) {
                previewViewPager?.setCurrentItem(currentPosition, false)
            }
        }
    }

    private fun queryPrintRecordFavorite()
    {
        lifecycleScope.launch {
            withIO {
                // The current item is read when the coroutine runs, so it reflects whichever page
                // was selected last.
                val printRecordId = imageList[currentPosition].printRecordId
                val imageUrl = imageList[currentPosition].imageUrl
                MagicBoxHttpUtils.printRecordIsFavorite(printRecordId, imageUrl)?.let { result ->
                    if (ResponseChecker.isSuccess(result)) {
                        withMain {
                            favorited = result.data.isFavorited
                            titleBar?.setRightIcon(if (favorited) R.drawable.ic_printer_image_collected else R.drawable.ic_printer_image_collect)
                        }
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int
    {
        return R.layout.magic_box_favorite_image_preview_activity
    }

    override fun initView()
    {
        // Defaults to true, so the guide overlay shows until the user dismisses it once.
        val showGuide = KeyValueStore.getInstance().getBoolean(firstGuideKey, true)

        firstEnterGuide?.visibility = if (showGuide) View.VISIBLE else View.GONE
        titleBar?.let { ViewUtils.applyStatusBarPadding(it) }
        titleBar?.let(TitleBarStyler::style)
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar?)
            {
                super.onLeftClick(titleBar)
                onBackClick()
            }

            override fun onRightClick(titleBar: TitleBar?)
            {
                super.onRightClick(titleBar)
                toggleFavorite()
            }
        })
        previewViewPager?.adapter = previewAdapter
        // Every page selection updates `currentPosition` and refreshes the favorite icon from the
        // server.
        previewViewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int)
            {
                currentPosition = position
                queryPrintRecordFavorite()
            }
        })
        setOnClickListeners(R.id.printBtn, R.id.firstEnterGuide)
    }

    private fun updatePrintButtonState()
    {
        setDataChanged(favoriteImages.isNotEmpty())
    }

    private fun toggleFavorite()
    {
        // The ids are captured before the dialog opens, so a confirmed removal targets the page
        // that was on screen when the icon was tapped.
        val favoriteRecordId = imageList[currentPosition].id
        val printRecordId = imageList[currentPosition].printRecordId
        val imageUrl = imageList[currentPosition].imageUrl
        if (favorited) {
            // Removing needs confirmation through a dialog with no and yes buttons; only the
            // right-hand yes button triggers the request.
            CommonDialog.getOrCreate(getActivity()).setContentAndColor(ResourceUtils.getString(R.string.image_library_favorite_cancel_dialog), ResourceUtils.getColor(R.color.basis_black)).setCancelTextAndColor(
                    ResourceUtils.getString(R.string.dialog_no), ResourceUtils.getColor(R.color.basis_gray)
                ).setConfirmTextAndColor(ResourceUtils.getString(R.string.dialog_yes), ResourceUtils.getColor(R.color.basis_black)).setPersistent(true)
                .setListener(object : DialogActionListener {
                    override fun onClickLeft(dialog: Dialog)
                    {
                        dialog.dismiss()
                    }

                    override fun onClickRight(dialog: Dialog)
                    {
                        dialog.dismiss()
                        lifecycleScope.launch {
                            withIO {
                                // Passes the favorite record id, the print record id and the URL.
                                // Adding, below, needs only the last two.
                                val removePrintRecordFavorite = MagicBoxHttpUtils.removePrintRecordFavorite(favoriteRecordId, printRecordId, imageUrl)
                                removePrintRecordFavorite?.let {
                                    if (ResponseChecker.isSuccess(it)) {
                                        withMain {
                                            titleBar?.setRightIcon(R.drawable.ic_printer_image_collect)
                                            favorited = false
                                        }
                                        // Records the image as unfavorited on this screen.
                                        // Re-adding it later takes it back out of the list, so the
                                        // list holds only images whose favorite ended up removed.
                                        favoriteImages.add(imageList[currentPosition])
                                        updatePrintButtonState()
                                    }
                                }
                            }
                        }
                    }
                }).show()
        } else {
            lifecycleScope.launch {
                withIO {
                    MagicBoxHttpUtils.addPrintRecordFavorite(printRecordId, imageUrl)?.let {
                        if (ResponseChecker.isSuccess(it)) {
                            // A toast confirms only the add; a removal is shown just by the icon
                            // change.
                            ToastUtil.showDefault(getActivity(), ResourceUtils.getString(R.string.voice_to_image_favorite_added))
                            withMain {
                                titleBar?.setRightIcon(R.drawable.ic_printer_image_collected)
                                favorited = true
                            }
                            // Undoes an earlier removal of this image, so it is no longer reported
                            // as changed.
                            favoriteImages.remove(imageList[currentPosition])
                            updatePrintButtonState()
                        }
                    }
                }
            }
        }
    }

    override fun onSelectionChanged(isSelectionMode: Boolean)
    {
        // Pending removals are broadcast before the base class handles the change, and only when
        // at least one exists.
        if (favoriteImages.isNotEmpty()) {
            FavoriteChangeNotifier.notifyChanged(favoriteImages)
        }
        super.onSelectionChanged(isSelectionMode)
    }

    override fun onClick(view: View)
    {
        val id = view.id
        if (id == R.id.printBtn) {
            XPopupMagicBoxPrintSelectDevice.show(
                this,
                false,
                { device ->
                    this.onDeviceSelectedForRaw(device)
                }
            )
        } else if (id == R.id.firstEnterGuide) {
            // Hides the overlay and stores false under the per-user key, so later visits start
            // without it.
            firstEnterGuide?.visibility = View.GONE
            KeyValueStore.getInstance().putBoolean(firstGuideKey, false)
        }
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // The GATT listener is detached before the connection is closed and disconnected, so no
        // callback fires into the finished screen.
        BleConnectionManager.removeCallback(bluetoothCallback)
        BleConnectionManager.close()
        BleConnectionManager.disconnect()
    }

    private fun onPrintCloseRequested()
    {
        returnDeviceAndFinish()
    }

    /**
     * The popup's raw-print action creates a new print record for the same device instead of
     * reusing the current one.
     */
    private fun onRawPrintRequested(deviceData1: DeviceData)
    {
        createRawPrint(deviceData1)
    }

    private fun onPrintPopupCancel()
    {
    }

    private fun onDeviceSelectedForRaw(selectedDevice: DeviceData)
    {
        // A device picked in the selection popup starts the same flow as the popup's raw-print
        // action.
        createRawPrint(selectedDevice)
    }

    private fun createRawPrint(targetDevice: DeviceData)
    {
        // Captured before the coroutine starts, so a swipe during the request does not change
        // which image is printed.
        val currentImage = imageList[currentPosition]
        showLoading()
        lifecycleScope.launch {
            withIO {
                // The request carries the device id, the user id, a fixed title string, the memo
                // and moment type codes, and the current image URL.
                val requestData = PrintCreateReqData(
                    targetDevice.deviceId,
                    AppConfig.getUserId(),
                    ResourceUtils.getString(R.string.device_print_for_favorite_image_library),
                    PrintImageType.MEMO.value,
                    PrintImageTypeQy.WONDERSOME_MOMENT.value,
                    null,
                    currentImage.imageUrl,
                    null,
                    1,
                    null,
                    null
                )
                val response = MagicBoxHttpUtils.createRaw(requestData)
                // Loading is hidden on every path, including a null response; a null response
                // shows nothing else.
                hideLoading()
                response?.let { result ->
                    if (ResponseChecker.isSuccess(result)) {
                        withMain {
                            // The new record id from the response becomes the id sent to the
                            // printer when the user confirms.
                            showPrintPhotoPopup(targetDevice, result.data.id.toString(), currentImage.imageUrl)
                        }
                    } else {
                        ToastUtil.showDefault(getActivity(), result.message)
                    }
                }
            }
        }
    }

    private fun showPrintPhotoPopup(
        deviceData1: DeviceData, printRecordId: String, previewImageUrl: String
    )
    {
        // The popup is kept in `popupView`; confirming it prints, and closing it returns to the
        // main activity just as a finished Bluetooth print does.
        popupView = XPopupMagicBoxPrintPhoto.show(
            context = this,
            mqttClient = AliyunMqttApplication.getInstance().mqttClient,
            previewBitmap = "",
            previewImageUrl = previewImageUrl,
            targetDeviceId = deviceData1.deviceId,
            showOperationRow = true,
            onConfirmPrint = {
                handlePrintMethod(deviceData1, printRecordId)
            },
            onCancel = {
                onPrintPopupCancel()
            },
            onRawPrint = {
                onRawPrintRequested(deviceData1)
            },
            onClose = {
                onPrintCloseRequested()
            },
        )
    }

    private fun handlePrintMethod(
        deviceData1: DeviceData, printRecordId: String
    )
    {
        // Flag 1 prints over Bluetooth and flag 2 over MQTT; any other value does nothing.
        when (deviceData1.printMethodFlag) {
            // Bluetooth
            1 -> {
                // The payload is prepared before connecting, because it is sent from
                // `onWriteCharacteristicReady` once the connection is ready.
                printPayload = GsonUtils.toJson(PrintRecordCreateNotifyDevice(printRecordId))
                printing = true
                val bleDevice = deviceData1.printBleDevice
                // The listener is registered before `connect`, so the connection's callbacks reach
                // this screen.
                BleConnectionManager.addCallback(bluetoothCallback)
                BleConnectionManager.connect(bleDevice?.device)
            }

            // Aliyun MQTT
            2 -> {
                val mqttClient = AliyunMqttApplication.getInstance().mqttClient
                // Without a connected MQTT client, a toast is shown and no command is sent.
                if (mqttClient?.isConnected() != true) {
                    ToastUtil.show(this, ResourceUtils.getString(R.string.print_mqtt_error))
                    return
                }
                val status = mqttClient.sendPrintCommand(deviceData1.deviceId, printRecordId)
                // The status returned by the send call is passed to the popup so it can show the
                // print progress.
                XPopupMagicBoxPrintPhoto.updatePrintStatus(status)
            }
        }
    }
}
