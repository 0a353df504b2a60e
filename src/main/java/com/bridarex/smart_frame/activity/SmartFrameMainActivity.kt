/*
 * Main screen for a paired smart frame: it reads the device attributes passed in the launch
 * intent, keeps a Bluetooth link to the saved device, and shows the frame's album strip with the
 * image currently on display. onResume drives the refresh chain: album list first, then the
 * Bluetooth permission request and connect, alongside the voice-message and attribute queries.
 * Once the link reports write-ready, and then every 15 seconds while connected, a SYS command is
 * written, and replies are unwrapped and passed to SmartFrameApp.handleStatusCmd. Connection
 * state, device data, sequence and device id are shared through SmartFrameApp, so the other
 * screens see the same values.
 */
package com.bridarex.smart_frame.activity

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.CenterDrawableTextView
import com.bridarex.device.util.BluetoothHelper
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.DeviceDataInfo
import com.bridarex.smart_frame.data.LikeAllData
import com.bridarex.smart_frame.data.LikeDataInfo
import com.bridarex.smart_frame.data.PreviewData
import com.bridarex.smart_frame.data.SmartFrameAlbumData
import com.bridarex.smart_frame.dialog.DeviceInfoPopup
import com.bridarex.smart_frame.dialog.SmartFrameQuickDialog
import com.bridarex.smart_frame.dialog.SmartFrameVoiceDialog
import com.bridarex.smart_frame.utils.CmdType
import com.bridarex.smart_frame.utils.CommandEncoder
import com.bridarex.smart_frame.utils.HttpUtils
import com.bridarex.smart_frame.utils.MacAddressHelper
import app.permission.PermissionHelper
import adapter.SmartFrameAlbumAdapter
import display.ShowImageHelper
import resource.ResourceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class SmartFrameMainActivity : BaseActivity2() {
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var settingView: AppCompatImageView? = null
    private var deviceStateView: CenterDrawableTextView? = null
    private var imageParentLayout: ConstraintLayout? = null
    private var newMsgView: CardView? = null
    private var albumAdapter: SmartFrameAlbumAdapter? = null
    private var albumRecyclerView: RecyclerView? = null
    private lateinit var deviceData: DeviceDataInfo
    private var quickDialog: SmartFrameQuickDialog? = null
    /**
     * Handle to the periodic SYS poll started in initData; cancelled and cleared in onDestroy so
     * the loop does not outlive the screen.
     */
    private var pollJob: Job? = null
    /**
     * Starts at the screen's creation time and is replaced by the server's last bind time in
     * loadDeviceAttributes; DeviceInfoPopup receives whatever value is current when the settings
     * icon is tapped.
     */
    private var bindTime = System.currentTimeMillis()
    /**
     * Backing list for the album strip, refilled by fetchAlbums; loadLikes reads its size and
     * scrollToShownAlbum searches it for the shown image.
     */
    private val albums = arrayListOf<SmartFrameAlbumData>()
    /**
     * Gate for syncDevice: while false, further sync requests are dropped, so at most one SYS
     * write goes out per second.
     */
    private var syncEnabled = true
    /**
     * Read by the poll loop; the SYS write is skipped whenever this is false, even if the link is
     * up.
     */
    private var inForeground = true

    override fun getLayoutId() = R.layout.smart_frame_activity_main

    fun isSwipeBackEnabled() = false

    override fun initData() {
        super.initData()
        SmartFrameApp.androidId = ScreenUtils.getAndroidId(this)
        // Without extras the rest of setup, including the poll job, is skipped.
        val bundle = intent.extras ?: return
        val deviceAttributeJson = bundle.getString("deviceAttributes", "")
        // The attributes arrive as a JSON string under "deviceAttributes" and are published to the
        // shared LiveData so other screens see the same object.
        val deviceAttributeInfo = Gson().fromJson(deviceAttributeJson, DeviceDataInfo::class.java)
        deviceData = deviceAttributeInfo
        SmartFrameApp.deviceDataInfo.value = deviceData
        SmartFrameApp.deviceType = bundle.getInt("deviceType", 0)
        SmartFrameApp.permissionStatus = bundle.getInt("permissionStatus", 0)
        SmartFrameApp.deviceId = bundle.getString("deviceId", "")
        // The voice dialog is opened after a 500 ms delay, on the main thread, only when the
        // caller asked for it.
        if (bundle.getBoolean("toastVoiceDialog", false)) {
            lifecycleScope.launch {
                delay(500.milliseconds)
                withContext(Dispatchers.Main) {
                    val voiceDialog = SmartFrameVoiceDialog()
                    voiceDialog.show(mContext, deviceData)
                }
            }
        }
        // Keeps the local copy in step with later updates from loadDeviceAttributes or other
        // screens; null values are ignored, so deviceData keeps its last non-null value.
        SmartFrameApp.deviceDataInfo.observe(this) {
            it?.let { inf ->
                deviceData = inf
            }
        }
        // Poll the device status every 15 seconds while connected and in the foreground
        pollJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(15.seconds)
                // The command is built on every pass, whether or not it gets sent, using the
                // shared sequence value at that moment.
                val buf = CommandEncoder.encode(
                    mContext,
                    CmdType.SYS,
                    SmartFrameApp.sequence
                )
                if (SmartFrameApp.isConnected.value == true && inForeground) {
                    BluetoothHelper.getInstance().writeData(buf)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun initView() {
        super.initView()
        // The status bar is made transparent in initImmersionBar, so the title bar is pushed down
        // by the status bar height to stay clear of it.
        findViewById<RelativeLayout>(R.id.titleLayout)?.apply {
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                topMargin = ImmersionBar.getStatusBarHeight(this@SmartFrameMainActivity)
            }
        }
        val btManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = btManager.adapter
        findViewById<AppCompatImageView>(R.id.backView).setOnClickListener {
            finish()
        }
        settingView = findViewById(R.id.settingView)
        settingView?.setOnClickListener {
            DeviceInfoPopup.show(this, settingView!!, deviceData, bindTime)
        }
        findViewById<View>(R.id.voiceLayout).setOnClickListener {
            val voiceDialog = SmartFrameVoiceDialog()
            voiceDialog.show(this, deviceData)
        }
        findViewById<View>(R.id.albumLayout).setOnClickListener {
            startPage(SmartFrameAlbumActivity::class.java)
        }
        findViewById<View>(R.id.settingLayout).setOnClickListener {
            startPage(SmartFrameSettingActivity::class.java)
        }
        imageParentLayout = findViewById(R.id.imageParentLayout)
        newMsgView = findViewById(R.id.voidNewMsg)
        deviceStateView = findViewById(R.id.deviceStateView)

        albumRecyclerView = findViewById(R.id.albumRecyclerView)
        // Scrolling is switched off in both directions, so the strip moves only through code, not
        // by user drag.
        albumRecyclerView?.layoutManager = object : LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            override fun canScrollHorizontally() = false

            override fun canScrollVertically() = false
        }
        albumAdapter = SmartFrameAlbumAdapter(albums)
        albumRecyclerView?.adapter = albumAdapter
        // Tapping an album selects it in the adapter, and the adapter hands the chosen item back
        // to showAlbumItem for display.
        albumAdapter?.setOnItemClickListener { _, _, position ->
            albumAdapter?.selectItem(position) {
                showAlbumItem(it)
            }
        }
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).transparentStatusBar().init()
    }

    private val bleListener = object : BluetoothHelper.BluetoothListener {
        // Publishes the link state first, then on the main thread loads likes on connect and shows
        // or hides the connected label.
        override fun onEnableResult(isConnected: Boolean) {
            SmartFrameApp.isConnected.value = isConnected
            lifecycleScope.launch(Dispatchers.Main) {
                if (isConnected) {
                    loadLikes()
                }
                deviceStateView?.visibility = if (isConnected) View.VISIBLE else View.GONE
                deviceStateView?.setText(if (isConnected) "蓝牙已连接" else "")
            }
        }

        // Each time the link is ready for writes, a debounced SYS sync is requested.
        override fun onWriteReady() {
            syncDevice()
        }

        // The bytes are decoded as UTF-8 and trimmed to the outermost braces, e.g. "ab{\"k\":1}cd"
        // becomes "{\"k\":1}". With no braces at all, both substring calls return the whole text,
        // which is then wrapped in braces. The early return leaves onDataReceived, since
        // runCatching is inline; any exception from parsing or handling is swallowed.
        override fun onDataReceived(data: ByteArray) {
            runCatching {
                val result = String(data, Charsets.UTF_8)
                if (result.isEmpty()) {
                    return
                }
                val resultData = "{${result.substringAfter("{").substringBeforeLast("}")}}"
                SmartFrameApp.handleStatusCmd(resultData)
            }
        }

        override fun onDeviceFound(device: ScanResult) {

        }

        override fun onError(errorCode: Int) {

        }
    }

    private fun loadVoiceStatus() {
        val deviceId = SmartFrameApp.deviceId
        if (deviceId.isEmpty()) {
            return
        }
        // Falls back to "12" when the device data carries no validity value.
        val validity = deviceData.voice_validity ?: "12"
        HttpUtils.getVoicesByDeviceId(this, deviceId, validity, {
            // The new-message badge shows only when the list is not empty and its first entry has
            // status "1" and a type other than "1"; a failed request hides it.
            val isVoice = it.isEmpty()
            val isNewMsg = if (isVoice) {
                false
            } else {
                it[0].status == "1" && it[0].type != "1"
            }
            newMsgView?.visibility = if (isNewMsg) View.VISIBLE else View.GONE
        }, {
            newMsgView?.visibility = View.GONE
        })
    }

    /**
     * 加载设备属性信息
     */
    private fun loadDeviceAttributes() {
        // The server copy is fetched only while there is no Bluetooth link; when connected, the
        // device's own status replies take its place.
        if (SmartFrameApp.isConnected.value == true) {
            return
        }
        val deviceId = SmartFrameApp.deviceId
        if (deviceId.isEmpty()) {
            return
        }
        HttpUtils.getDeviceStatus(this, deviceId) {
            var deviceAttributeJson = it.deviceAttributes
            // Escaped quotes are unescaped before parsing. An empty string makes Gson return null,
            // which is published as is; the observer in initData then leaves deviceData unchanged.
            if (!deviceAttributeJson.isNullOrEmpty()) {
                deviceAttributeJson = deviceAttributeJson.replace("\\\"", "\"")
            } else {
                deviceAttributeJson = ""
            }
            val deviceAttributeInfo =
                Gson().fromJson(deviceAttributeJson, DeviceDataInfo::class.java)
            SmartFrameApp.deviceDataInfo.value = deviceAttributeInfo
            // The value is padded to 13 digits, so a 10-digit value such as "1234567890" becomes
            // 1234567890000; a null value gives the current time, and a value that is not a number
            // gives 0.
            bindTime = try {
                it.bindTimeLast?.padEnd(13, '0')?.toLong() ?: System.currentTimeMillis()
            } catch (e: Exception) {
                0L
            }
        }
    }

    private fun loadLikes() {
        // Likes are offered only while the album holds at most 7 images.
        if (albums.size > 7) {
            return
        }
        HttpUtils.getUserLikeData(this, 1, {
            if (it.data.isNotEmpty()) {
                filterLikeData(it)
            }
        }, {})
    }

    private fun filterLikeData(allData: LikeAllData?) {
        quickDialog = SmartFrameQuickDialog()
        lifecycleScope.launch {
            val dataList = arrayListOf<LikeDataInfo>()
            allData?.data?.let {
                // Only entries with no video are kept, so the quick dialog lists still images
                // only.
                dataList.addAll(it.filter { inf ->
                    inf.video.isNullOrEmpty()
                })
            }
            withContext(Dispatchers.Main) {
                showQuickDialog(dataList)
            }
        }
    }

    private fun showQuickDialog(list: List<LikeDataInfo>) {
        // The dialog returns a bitmap and its bytes; both must be present, and they are wrapped as
        // a single PreviewData and sent through SmartFrameApp.
        quickDialog?.show(this, SmartFrameApp.deviceId, list) { bitmap, bytes ->
            if (bitmap != null && bytes != null) {
                val bitmapList = arrayListOf<PreviewData>()
                bitmapList.add(PreviewData("", bitmap, 0, bytes, "", ""))
                showLoading()
                SmartFrameApp.sendPreviewList(mContext, bitmapList) {
                    hideLoading()
                    if (!it) {
                        ToastUtil.showCenter(
                            this,
                            ResourceUtils.getString(R.string.smart_frame_diary_pick_failed)
                        )
                    }
                    // The album list is reloaded after every send attempt, success or failure,
                    // once the failure toast is shown.
                    fetchAlbums()
                }
            } else {
                ToastUtil.showCenter(
                    this,
                    ResourceUtils.getString(R.string.smart_frame_upload_image_failed)
                )
            }
        }
    }

    /**
     * 上传显示画面
     */
    private fun uploadShowImage(imagePath: String) {
        val deviceId = SmartFrameApp.deviceId
        if (deviceId.isEmpty()) {
            return
        }
        showLoading()
        HttpUtils.chooseImage(this, imagePath, deviceId) {
            hideLoading()
            // On success the frame is told over Bluetooth to refresh its images, then the local
            // strip is reloaded.
            if (it) {
                ToastUtil.showMultiCenter(
                    this,
                    ResourceUtils.getString(R.string.smart_frame_set_success),
                    ResourceUtils.getString(R.string.smart_frame_set_tips)
                )
                val buf = CommandEncoder.encode(
                    this,
                    CmdType.UPDATE_IMAGES,
                    SmartFrameApp.sequence
                )
                BluetoothHelper.getInstance().writeData(buf)
                fetchAlbums()
            } else {
                ToastUtil.showCenter(this, ResourceUtils.getString(R.string.smart_frame_set_failed))
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun connectBluetooth(mac: BluetoothDevice) {
        // Registers this screen's listener and polls reads every 1000 ms before connecting.
        BluetoothHelper.getInstance().setListener(bleListener).configure(
            this,
            readInterval = 1000L
        ).connect(mac)
    }

    private fun syncDevice() {
        lifecycleScope.launch(Dispatchers.IO) {
            if (!syncEnabled) {
                return@launch
            }
            // The flag is cleared before the write and set again only after the one-second delay.
            syncEnabled = false
            val buf = CommandEncoder.encode(
                mContext,
                CmdType.SYS,
                SmartFrameApp.sequence
            )
            BluetoothHelper.getInstance().writeData(buf)
            delay(1.seconds)
            syncEnabled = true
        }
    }

    private fun connectSavedDevice() {
        val deviceId = SmartFrameApp.deviceId
        if (deviceId.isEmpty()) {
            return
        }
        val mac = MacAddressHelper.toAddress(deviceId)
        if (mac.isEmpty()) {
            return
        }
        // The resolved MAC is saved before the connection check, so it is updated even when a link
        // already exists.
        SmartFrameApp.deviceMac = mac
        if (SmartFrameApp.isConnected.value == true) {
            return
        }
        // The connected label is hidden while a new connection is attempted; onEnableResult shows
        // it again.
        deviceStateView?.visibility = View.GONE
        try {
            val device = bluetoothAdapter?.getRemoteDevice(mac)
            device?.let {
                connectBluetooth(it)
            }
        } catch (e: Exception) {
            // The device could not be created for this address; skip connecting
        }

    }

    private fun requestBluetoothPermission() {
        // Connects only if the scan permission is granted; a refusal leaves the screen without a
        // link.
        PermissionHelper.requestBluetoothScan(this) {
            if (it) {
                connectSavedDevice()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // fetchAlbums runs its callback in every path (no device id, success, failure), so the
        // permission request and connect always follow the album load.
        fetchAlbums {
            requestBluetoothPermission()
        }
        loadVoiceStatus()
        loadDeviceAttributes()
    }

    override fun onSessionReady() {
        super.onSessionReady()
        inForeground = false
    }

    override fun onSessionLost() {
        super.onSessionLost()
        inForeground = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the poll first stops any further writes before the link is closed below.
        pollJob?.cancel()
        pollJob = null
        quickDialog?.reset()
        quickDialog = null
        // Marks the shared state as disconnected for other screens before the helper's disconnect
        // call.
        SmartFrameApp.isConnected.value = false
        BluetoothHelper.getInstance().disconnect()
    }

    private fun fetchAlbums(callback: (() -> Unit)? = null) {
        val deviceId = SmartFrameApp.deviceId
        if (deviceId.isEmpty()) {
            callback?.invoke()
            return
        }
        HttpUtils.getImages(this, deviceId, {
            // Also hides any loading indicator still shown by the caller, on success and on
            // failure alike.
            hideLoading()
            albums.clear()
            albums.addAll(it)
            // The adapter gets a copy, so clearing albums on the next refresh does not change the
            // list it is showing.
            albumAdapter?.setNewData(albums.toList())
            scrollToShownAlbum()
            callback?.invoke()
        }, {
            hideLoading()
            callback?.invoke()
        })
    }

    private fun scrollToShownAlbum() {
        // With no images, null is passed so the display area is set up with no album.
        if (albums.isEmpty()) {
            showAlbumItem(null)
            return
        }
        // The first album with isShow equal to 1 is taken as the image on the frame; if none
        // matches, the current selection and display stay as they are.
        val shownPosition = albums.indexOfFirst { inf ->
            inf.isShow == 1
        }
        if (shownPosition < 0) {
            return
        }
        albumAdapter?.selectItem(shownPosition) {
            showAlbumItem(it)
        }
        albumRecyclerView?.smoothScrollToPosition(shownPosition)
    }

    /**
     * The argument comes from the adapter untyped: null and SmartFrameAlbumData pass through, and
     * any other type is ignored.
     */
    private fun showAlbumItem(item: Any?) {
        if (item != null && item !is SmartFrameAlbumData) {
            return
        }
        lifecycleScope.launch(Dispatchers.Main) {
            ShowImageHelper.showImage(
                mContext,
                imageParentLayout,
                item as SmartFrameAlbumData?
            ) {
                // The image path produced by the display helper is uploaded as the frame's new
                // shown image.
                uploadShowImage(it)
            }
        }
    }

    private fun startPage(cls: Class<*>, bundle: Bundle? = null) {
        // Any bundle is passed on unchanged; the callers in this screen pass none.
        ActivityNavigator.navigate(this, cls, bundle)
    }
}
