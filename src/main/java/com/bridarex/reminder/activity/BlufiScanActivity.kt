/*
 * Scans for Bluetooth LE devices whose advertised name exactly matches a product model chosen from
 * the FLAG_AROUT extra, lists them by signal strength, connects to a tapped one through
 * BlufiClient, and opens ReminderConfigWifiActivity once GATT reports a connection. A tap sets
 * connectState and connectingIndex, and handleConnectStatus then starts the connection. Each GATT
 * or Blufi callback reports back through notifyConnectState, which hops to the UI thread and
 * rewrites that row's status (0 idle, 1 connecting, 2 connected) while locking or unlocking the
 * list. Missing permission, location or Bluetooth switches to a tips panel whose button opens the
 * matching settings screen. Logcat is captured from onStart to onStop and uploaded afterwards.
 */
package com.bridarex.reminder.activity

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.location.LocationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import blufi.espressif.response.BlufiScanResult
import blufi.espressif.response.BlufiStatusResponse
import blufi.espressif.response.BlufiVersionResponse
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.LogUtils2
import com.bridarex.baselib.util.LogcatHelper
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.reminder.R
import com.bridarex.device.data.BlufiConnectBean
import com.bridarex.reminder.bean.ReceiveCustomData
import app.config.AppConstants
import app.reminder.CheckedFlag
import app.reminder.EnabledSetting
import app.reminder.HiddenFlag
import app.reminder.PinnedFlag
import app.reminder.TextCarrier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.bridarex.device.adapter.BlufiDeviceAdapter
import blufi.espressif.BlufiCallback
import blufi.espressif.BlufiClient
import app.permission.PermissionHelper
import refresh.LoadMoreListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Callers reach this screen through the ARouter path as written here, not through the class name.
 */
@Route(path = "/reminder/SelsaRiaScanActivity")
class BlufiScanActivity : BaseActivity2(), LoadMoreListener {

    var recyclerView: RecyclerView? = null
    var refreshLayout: SmartRefreshLayout? = null
    /**
     * Created once in initListeners; stopBleScan must pass this same instance for the platform to
     * stop the scan it started.
     */
    var scanCallback: LeScanCallbackImpl? = null
    var adapter: BlufiDeviceAdapter? = null
    /**
     * Single-thread executor created in initListeners and shut down with shutdownNow in onDestroy.
     */
    private var executor: ExecutorService? = null
    private var scanFuture: Future<*>? = null

    /**
     * Read from SPUtils each time a scan starts; handleScanResult only uses it to decide whether
     * results without a device name are dropped, and never compares names against it.
     */
    private var devicePrefix: String? = null

    private var blueTipsLayout: ConstraintLayout? = null
    private var blueContentLayout: ConstraintLayout? = null
    private var searchingText: TextView? = null
    private var searchIcon: ImageView? = null
    private var searchTipsText: TextView? = null
    private var searchAgainView: TextView? = null
    private var titleLayout: TitleLayout? = null
    private var blufiClient: BlufiClient? = null
    /**
     * Row position of the device being connected; every GATT and Blufi callback reports its state
     * change against this index.
     */
    private var connectingIndex: Int = 0
    /**
     * Holds "no_permission", "no_service" or "no_blue" after a failed start and picks what the
     * search-again button opens; a later successful scan does not reset it.
     */
    private var errorType: String? = null
    /**
     * When true, a successful connection does not open the Wi-Fi configuration screen. Back
     * navigation and the first launch set it; returning from that screen and MTU or write failures
     * clear it.
     */
    private var ignoreResult: Boolean = false
    private var productModel: String? = null
    /**
     * 0 means idle, 1 means a connect was requested from a row with status 0, and 2 means a row
     * already showing connected was tapped. It stays 1 until a state-2 or state-0 report resets
     * it.
     */
    private var connectState: Int = 0
    private var settingsLauncher: ActivityResultLauncher<Intent>? = null

    // O(1) 去重存储：Key 为 MAC 地址，确保每个设备只存在一份最新数据
    private val scanResultsMap = HashMap<String, ScanResult>()

    // 仅用于 UI 展示的排序列表
    private val scanResultList = LinkedList<ScanResult>()

    /**
     * The same list instance is handed to the adapter, so every rebuild mutates it in place before
     * setNewData.
     */
    private val connectBeanList = mutableListOf<BlufiConnectBean>()
    /**
     * initData overwrites this default with the intent extra, which can be null; the value is
     * passed on unchanged to the configuration screen.
     */
    private var scanFlag: String? = "SELSARIA"
    /**
     * Snapshot of the adapter rows, rebuilt on each tap before the connect checks run.
     */
    private val adapterBeans = arrayListOf<BlufiConnectBean>()
    private var pendingScanRestart = false

    override fun getLayoutId(): Int {
        return R.layout.reminder_activity_selsaria_scan
    }

    /**
     * Maps the flag to the exact device name to look for. An empty or missing flag falls back to
     * SC-AI07. An unrecognised non-empty flag leaves productModel null, so handleScanResult never
     * lists any device.
     */
    override fun initData() {
        super.initData()
        scanFlag = intent.getStringExtra("FLAG_AROUT")
        if (!TextUtils.isEmpty(scanFlag)) {
            if ("SELSARIA" == scanFlag) {
                productModel = "SC-AI07"
            } else if ("WEIGHT" == scanFlag) {
                productModel = "SC-AI10"
            } else if ("HEIGHT" == scanFlag) {
                productModel = "SC-AI11"
            }
        } else {
            productModel = "SC-AI07"
        }
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true).autoDarkModeEnable(true, 0.2f).init()
    }

    override fun initView() {
        super.initView()
        // Activity result launchers must be registered before the activity reaches STARTED, so
        // this happens in initView rather than when the launch occurs.
        settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSettingsResult(result)
        }
        titleLayout = findViewById(R.id.titleLayout)
        blueTipsLayout = findViewById(R.id.cl_blue_tips)
        blueContentLayout = findViewById(R.id.cl_blue_content)
        searchingText = findViewById(R.id.tv_searching)
        searchIcon = findViewById(R.id.iv_blue_search)
        searchTipsText = findViewById(R.id.tv_search_tips)
        searchAgainView = findViewById(R.id.tv_search_again)
        refreshLayout = findViewById(R.id.refreshLayout)
        recyclerView = findViewById(R.id.wifiRecyclerView)
        // The starting state shows only the searching text; the list panel appears only after the
        // first matching scan result arrives.
        if (blueContentLayout != null) blueContentLayout!!.visibility = View.GONE
        if (blueTipsLayout != null) blueTipsLayout!!.visibility = View.VISIBLE
        if (searchingText != null) searchingText!!.visibility = View.VISIBLE
        if (searchIcon != null) searchIcon!!.visibility = View.GONE
        if (searchTipsText != null) searchTipsText!!.visibility = View.GONE
        if (searchAgainView != null) searchAgainView!!.visibility = View.GONE
        // Underlines the search-again text by adding the flag to its existing paint flags.
        searchAgainView?.paint?.let { it.flags = it.flags or android.graphics.Paint.UNDERLINE_TEXT_FLAG }
        initListeners()
    }

    override fun needEventBus(): Boolean {
        return true
    }

    private fun initListeners() {
        // Marks the result as ignored before finishing, so a connection that completes during
        // teardown does not start the configuration screen.
        titleLayout!!.setOnLeftViewClickListener {
            ignoreResult = true
            finish()
        }
        searchAgainView!!.setOnClickListener {
            when (errorType) {
                "no_permission" -> PermissionHelper.openAppSettingsNewTask(this)
                "no_service" -> PermissionHelper.openLocationSettings(this)
                "no_blue" -> PermissionHelper.openBluetoothSettings(this)
                else -> {
                    blueContentLayout!!.visibility = View.GONE
                    blueTipsLayout!!.visibility = View.VISIBLE
                    searchingText!!.visibility = View.VISIBLE
                    searchIcon!!.visibility = View.GONE
                    searchTipsText!!.visibility = View.GONE
                    searchAgainView!!.visibility = View.GONE
                    startBleScan()
                }
            }
        }
        // The executor and scan callback are created before checkPermissionAndScan because
        // startBleScan dereferences both.
        executor = Executors.newSingleThreadExecutor()
        scanCallback = LeScanCallbackImpl()
        refreshLayout!!.setEnableLoadMore(false)
        // Load-more is off; a pull-to-refresh goes through onLoadMore, which rechecks permission
        // and rescans.
        refreshLayout!!.setOnRefreshListener(this::onLoadMore)
        initAdapter()
        checkPermissionAndScan()
    }

    private fun initAdapter() {
        adapter = BlufiDeviceAdapter(connectBeanList)
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerView!!.layoutManager = linearLayoutManager
        recyclerView!!.adapter = adapter
        // Rows are clicked through the adapter's own listener; the position it reports is used
        // against the adapter's current data after a delay.
        adapter!!.setOnItemClickListener { adapter, _, position ->
            if (isRapidClick()) return@setOnItemClickListener

            MainScope().launch(Dispatchers.Main) {
                // Loading is skipped while a previous request is still marked connecting (1) or
                // connected (2).
                if (1 != connectState && 2 != connectState) {
                    showLoading()
                }
            }

            // The scan is stopped first so that no new result rebuilds the list while a connection
            // is in progress.
            stopBleScan()

            MainScope().launch(Dispatchers.Main) {
                // The 500 ms pause lets any result already queued from the stopped scan land
                // before the row snapshot is taken.
                delay(500.toDuration(DurationUnit.MILLISECONDS))

                adapterBeans.clear()

                for (item in adapter.data) {
                    adapterBeans.add(item as BlufiConnectBean)
                }
                // 已有设备正在连接时不再处理点击
                for (bean in adapterBeans) {
                    if (1 == bean.connectStatus) {
                        return@launch
                    }
                }
                // getOrNull returns null when the list shrank after the tap; connectState then
                // keeps its previous value.
                val connectBean = adapterBeans.getOrNull(position)
                if (connectBean != null) {
                    // Example: a tap on a row with status 0 sets 1 and starts connecting, while a
                    // tap on a row with status 2 sets 2 and goes straight to the configuration
                    // screen. Status 1 cannot occur here because the loop above already returned.
                    when (connectBean.connectStatus) {
                        0 -> connectState = 1
                        2 -> connectState = 2
                    }
                }
                if (1 == connectState || 2 == connectState) {
                    // When called from the main thread, runOnUiThread runs handleConnectStatus
                    // immediately, so the connect request is issued before connectingIndex is
                    // updated here.
                    notifyConnectState(connectState, position)
                    connectingIndex = position
                }
            }
        }
    }

    /**
     * PermissionHelper reports whether scanning is allowed; a denial shows the permission tips
     * panel instead of scanning.
     */
    private fun checkPermissionAndScan() {
        PermissionHelper.requestBluetoothScan(this) { granted ->
            if (granted) {
                startBleScan()
            } else {
                errorType = "no_permission"
                blue_search_no_set("no_permission")
            }
        }
    }

    /**
     * Runs when the configuration screen returns, re-arming the launch for the next successful
     * connection.
     */
    private fun onSettingsResult(result: ActivityResult) {
        ignoreResult = false
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        checkPermissionAndScan()
    }

    @SuppressLint("MissingPermission")
    private fun startBleScan() {
        showLoading()
        // Clears all three restart flags, so onResume will not trigger a second scan.
        pendingSettingsReturn = false
        pendingPermissionReturn = false
        pendingScanRestart = false
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val scanner = adapter.bluetoothLeScanner
        // Bluetooth must be on and expose an LE scanner; location services must also be on before
        // scanning begins.
        if (!adapter.isEnabled || scanner == null) {
            hideLoading()
            errorType = "no_blue"
            blue_search_no_set("no_blue")
            return
        }
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (LocationManagerCompat.isLocationEnabled(locationManager)) {
            // 开始新扫描时清空两个容器
            scanResultsMap.clear()
            scanResultList.clear()

            devicePrefix = SPUtils.getInstance().getString("esp_settings_ble_prefix", "SELSARIA")
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
            // A null filter list delivers every advertisement, and name filtering happens in
            // handleScanResult. Low-latency mode trades battery for faster discovery.
            scanner.startScan(null, settings, scanCallback)
            scanFuture = executor!!.submit { }
        } else {
            hideLoading()
            errorType = "no_service"
            blue_search_no_set("no_service")
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopBleScan() {
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        scanner?.stopScan(scanCallback)
        scanFuture?.cancel(true)
    }

    /**
     * Switches to the tips panel and ends any refresh animation, then sets the text and icon for
     * the given type. Location-off uses its own icon; an unknown type keeps the previous text.
     */
    private fun blue_search_no_set(type: String) {
        blueContentLayout!!.visibility = View.GONE
        blueTipsLayout!!.visibility = View.VISIBLE
        searchingText!!.visibility = View.GONE
        searchIcon!!.visibility = View.VISIBLE
        searchTipsText!!.visibility = View.VISIBLE
        searchAgainView!!.visibility = View.VISIBLE
        refreshLayout!!.finishRefresh()
        when (type) {
            "no_permission" -> {
                searchTipsText!!.text =
                    context.resources.getString(R.string.reminder_blue_wifi_search_set_tips)
                searchAgainView!!.text =
                    context.resources.getString(R.string.reminder_blue_wifi_search_set_go)
                searchIcon!!.setImageDrawable(
                    context.resources.getDrawableForDensity(
                        R.drawable.reminder_blue_wifi_search,
                        0,
                        null
                    )
                )
            }

            "no_service" -> {
                searchTipsText!!.text =
                    context.resources.getString(R.string.blue_wifi_search_set_gps_tips)
                searchAgainView!!.text =
                    context.resources.getString(R.string.reminder_blue_wifi_search_set_go)
                searchIcon!!.setImageDrawable(
                    context.resources.getDrawableForDensity(
                        R.drawable.reminder_blue_loaction_service,
                        0,
                        null
                    )
                )
            }

            "no_blue" -> {
                searchTipsText!!.text =
                    context.resources.getString(R.string.reminder_blue_wifi_search_set_blue_tips)
                searchAgainView!!.text =
                    context.resources.getString(R.string.reminder_blue_wifi_search_set_blue_go)
                searchIcon!!.setImageDrawable(
                    context.resources.getDrawableForDensity(
                        R.drawable.reminder_blue_wifi_search,
                        0,
                        null
                    )
                )
            }
        }
    }

    @SuppressLint("NewApi")
    inner class LeScanCallbackImpl : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleScanResult(result)
        }

        @SuppressLint("MissingPermission")
        private fun handleScanResult(result: ScanResult) {
            val deviceName = result.device.name
            if (!TextUtils.isEmpty(devicePrefix) && deviceName == null) {
                return
            }
            if (!TextUtils.isEmpty(deviceName) && deviceName == productModel) {
                hideLoading() // 扫描到设备立刻关闭 "正在搜索" 等待动画
                stopBleScan() // 扫描到目标后立刻停止蓝牙扫描

                // O(1) 直接更新 Map
                scanResultsMap[result.device.address] = result

                // 触发间隔更新
                onIntervalScanUpdate()

                refreshLayout!!.finishRefresh()
            }
        }

        /**
         * Each batched result goes through the same filter as a single result.
         */
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (result in results) {
                handleScanResult(result)
            }
        }
    }

    /**
     * Rebuilds the displayed rows from the map, strongest signal first. Every rebuilt row gets
     * status 0, so any connecting or connected mark is lost on a rebuild.
     */
    private fun onIntervalScanUpdate() {
        // 1. 将 Map 转为 List
        val newList = ArrayList(scanResultsMap.values)

        // 2. 排序 (使用 Kotlin 原生 sortedWith)
        val sortedList = newList.sortedWith { o1, o2 -> o2.rssi - o1.rssi }

        // 3. 切换到主线程更新 UI
        MainScope().launch(Dispatchers.Main) {
            scanResultList.clear()
            connectBeanList.clear()

            scanResultList.addAll(sortedList)

            for (result in scanResultList) {
                connectBeanList.add(BlufiConnectBean(result, 0))
            }
            adapter!!.setNewData(connectBeanList)

            scanResultList.size
            blueContentLayout!!.visibility = View.VISIBLE
            blueTipsLayout!!.visibility = View.GONE
        }
    }

    private fun connectDevice(device: BluetoothDevice) {
        // Only one client is kept; any previous one is closed before a new device is connected.
        if (blufiClient != null) {
            blufiClient!!.close()
            blufiClient = null
        }
        blufiClient = BlufiClient(context, device)
        // Both callbacks are attached before connect so that no early event is missed.
        blufiClient!!.setGattCallback(GattCallbackImpl())
        blufiClient!!.setBlufiCallback(BlufiCallbackMain())
        blufiClient!!.connect()
    }

    /**
     * Translates GATT events into row states through notifyConnectState, which marshals them to
     * the UI thread. A connection maps to 2, which opens the configuration screen; a disconnect or
     * any non-success status maps to 0.
     */
    inner class GattCallbackImpl : BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> Thread { notifyConnected() }.start()
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Thread { closeGattAndReset(gatt) }.start()

                    }
                }
            } else {
                // With a failed status the GATT is closed at once and the row returns to idle
                // whatever newState says.
                gatt.close()
                notifyConnectState(0, connectingIndex)
            }
        }

        private fun closeGattAndReset(gatt: BluetoothGatt) {
            gatt.close()
            notifyConnectState(0, connectingIndex)
        }

        private fun notifyConnected() {
            notifyConnectState(2, connectingIndex)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            val format = java.lang.String.format(
                Locale.ENGLISH,
                "onMtuChanged status=%d, mtu=%d",
                status,
                mtu
            )
            LogUtils2.debug(format)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // After a failed MTU change, posts fall back to 20-byte packets, which is the
                // default 23-byte ATT MTU minus its 3-byte header. A successful change is only
                // logged.
                blufiClient!!.setPostPackageLengthLimit(20)
                notifyConnectState(0, connectingIndex)
                ToastUtil.showLongCenter(context, context.resources.getString(R.string.baby_remind_disconnect))
                // Posts HiddenFlag(true) and clears ignoreResult in the same way as a failed
                // characteristic write.
                EventBus.getDefault().post(HiddenFlag(true))
                ignoreResult = false
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val format =
                java.lang.String.format(Locale.ENGLISH, "onServicesDiscovered status=%d", status)
            LogUtils2.debug(format)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A service discovery failure disconnects, and the row is reset right away without
                // waiting for the disconnect callback.
                gatt.disconnect()
                notifyConnectState(0, connectingIndex)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // A failed write disconnects and tells the user. The row itself is reset when
            // onConnectionStateChange reports the disconnect.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect()
                ToastUtil.showLongCenter(context, context.resources.getString(R.string.baby_remind_disconnect))
                EventBus.getDefault().post(HiddenFlag(true))
                ignoreResult = false
            }
        }
    }

    private fun notifyConnectState(state: Int, index: Int) {
       // runOnUiThread runs the block at once when already on the main thread, and posts it
       // otherwise.
       runOnUiThread {  handleConnectStatus(state, index) }
    }

    /**
     * Each branch replaces the bean at index with a new one that holds the same scan result and
     * the new status. The loop touches only that position, so an index outside the list changes
     * nothing in the loop. State 1 also starts the connection and locks refresh and list
     * interaction; states 2 and 0 unlock them and reset connectState.
     */
    private fun handleConnectStatus(state: Int, index: Int) {
        if (state == 1) {
            for (h in connectBeanList.indices) {
                if (h == index) {
                    val scanResult = connectBeanList[h].scanResult
                    connectBeanList.removeAt(h)
                    connectBeanList.add(h, BlufiConnectBean(scanResult, 1))
                }
            }
            // The state-1 path then reads connectBeanList[index] directly, so the index must still
            // be inside the rebuilt list.
            val device = connectBeanList[index].scanResult!!.device
            connectDevice(device)
            adapter!!.setNewData(connectBeanList)
            refreshLayout!!.isClickable = false
            refreshLayout!!.setEnableRefresh(false)
            blueContentLayout!!.isEnabled = false
            recyclerView!!.isEnabled = false
            recyclerView!!.isNestedScrollingEnabled = false
            recyclerView!!.isLongClickable = false
        } else if (state == 2) {
            for (h in connectBeanList.indices) {
                if (h == index) {
                    val scanResult = connectBeanList[h].scanResult
                    connectBeanList.removeAt(h)
                    connectBeanList.add(h, BlufiConnectBean(scanResult, 2))
                }
            }
            adapter!!.setNewData(connectBeanList)

            refreshLayout!!.setEnableRefresh(true)
            refreshLayout!!.isClickable = true
            blueContentLayout!!.isEnabled = true
            recyclerView!!.isEnabled = true
            recyclerView!!.isNestedScrollingEnabled = true
            recyclerView!!.isLongClickable = true
            connectState = 0
            // The guard makes the configuration screen open once per connection: ignoreResult is
            // set before launching and cleared only by onSettingsResult or the failure paths.
            if (!ignoreResult) {
                hideLoading()
                ignoreResult = true
                val intent = Intent(context, ReminderConfigWifiActivity::class.java)
                intent.putExtra("FLAG_AROUT", scanFlag)
                // Forwards the scan flag and a fixed "smallImg" extra to the configuration screen.
                intent.putExtra("smallImg", "smallImg")
                settingsLauncher?.launch(intent)
            }
        } else if (state == 0) {
            for (h in connectBeanList.indices) {
                if (h == index) {
                    val scanResult = connectBeanList[h].scanResult
                    connectBeanList.removeAt(h)
                    connectBeanList.add(h, BlufiConnectBean(scanResult, 0))
                }
            }
            // Hides the loading shown on tap, whichever failure or disconnect led here.
            hideLoading()
            connectState = 0
            adapter!!.setNewData(connectBeanList)
            refreshLayout!!.setEnableRefresh(true)
            refreshLayout!!.isClickable = true
            blueContentLayout!!.isEnabled = true
            recyclerView!!.isEnabled = true
            recyclerView!!.isNestedScrollingEnabled = true
            recyclerView!!.isLongClickable = true
        }
    }

    /**
     * Stops the scan and executor, unregisters from EventBus if registered, and closes the Blufi
     * client before the base class tears down.
     */
    override fun onDestroy() {
        stopBleScan()
        executor?.shutdownNow()
        if (EventBus.getDefault().isRegistered(context)) {
            EventBus.getDefault().unregister(context)
        }
        if (blufiClient != null) {
            blufiClient!!.close()
            blufiClient = null
        }
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back works like the title's back button: any pending connection result will not open
            // the configuration screen.
            ignoreResult = true
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Every callback here except two only logs. onReceiveCustomData can leave this screen, and
     * onGattPrepared negotiates the MTU that decides post packet size.
     */
    inner class BlufiCallbackMain : BlufiCallback() {
        override fun onDeviceScanResult(
            client: BlufiClient,
            status: Int,
            results: List<BlufiScanResult>
        ) {
            if (status == 0) {
                val msg = StringBuilder("Receive device scan result:\n")
                for (scanResult in results) {
                    msg.append(scanResult.toString()).append("\n")
                }
                LogUtils2.debugTagged("Bluetooth_connect", msg.toString())
            } else {
                LogUtils2.debugTagged(
                    "Bluetooth_connect",
                    "Device scan result error, code=$status"
                )
            }
        }

        override fun onDeviceStatusResponse(
            client: BlufiClient,
            status: Int,
            response: BlufiStatusResponse
        ) {
            if (status == 0) {
                val msg = java.lang.String.format(
                    "Receive device status response:\n%s",
                    response.generateValidInfo()
                )
                LogUtils2.debugTagged("Bluetooth_connect", msg)
            } else {
                LogUtils2.debugTagged(
                    "Bluetooth_connect",
                    "Device status response error, code=$status"
                )
            }
        }

        override fun onDeviceVersionResponse(
            client: BlufiClient,
            status: Int,
            response: BlufiVersionResponse
        ) {
            if (status == 0) {
                val msg = java.lang.String.format(
                    "Receive device version: %s",
                    response.versionString
                )
                LogUtils2.debugTagged("Bluetooth_connect", msg)
            } else {
                LogUtils2.debugTagged(
                    "Bluetooth_connect",
                    "Device version error, code=$status"
                )
            }
        }

        override fun onError(client: BlufiClient, status: Int) {
            val msg = java.lang.String.format(Locale.ENGLISH, "Receive error code %d", status)
            LogUtils2.debugTagged("Bluetooth_connect", msg)
        }

        override fun onReceiveCustomData(client: BlufiClient, status: Int, data: ByteArray) {
            if (status == 0) {
                // Kotlin's String(ByteArray) decodes as UTF-8. Parsing runs on the IO dispatcher,
                // and malformed JSON becomes null instead of throwing.
                val customStr = String(data)
                MainScope().launch(Dispatchers.IO) {
                    // IO 线程：解析自定义数据
                    if (!TextUtils.isEmpty(customStr)) {
                        val receiveCustomData = try {
                            Gson().fromJson(
                                customStr,
                                ReceiveCustomData::class.java
                            )
                        } catch (e: JsonParseException) {
                            null
                        }
                        // Only device types 7, 23 and 24 act on the data; any other value, or a
                        // failed parse, is ignored.
                        if (receiveCustomData != null &&
                            (7 == receiveCustomData.deviceType || 24 == receiveCustomData.deviceType || 23 == receiveCustomData.deviceType)) {
                            // Sticky posts reach subscribers that register later, such as the main
                            // screen opened next.
                            EventBus.getDefault().postSticky(EnabledSetting(false))
                            EventBus.getDefault().postSticky(PinnedFlag(true))

                            // 跳转到 MainActivity 并刷新
                            val bundle = Bundle()
                            bundle.putString("action", "refresh")
                            // Opens the main screen with action=refresh and then closes this scan
                            // screen.
                            ARouter.getInstance().build("/app/MainActivity").with(bundle)
                                .navigation()

                            finish()
                        }
                    }
                }
            } else {
                LogUtils2.debugTagged(
                    "Bluetooth_connect",
                    "Receive custom data error, code=$status"
                )
            }
        }

        override fun onPostCustomDataResult(client: BlufiClient, status: Int, data: ByteArray) {
            val customStr = String(data)
            if (status == 0) {
                LogUtils2.debugTagged("Bluetooth_connect", "onPostCustomDataResult : $customStr")
            } else {
                val msg = java.lang.String.format("Post data %s %s", customStr, "failed")
                LogUtils2.debugTagged("Bluetooth_connect", msg)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onGattPrepared(
            client: BlufiClient,
            gatt: BluetoothGatt,
            service: BluetoothGattService,
            writeChar: BluetoothGattCharacteristic,
            notifyChar: BluetoothGattCharacteristic
        ) {
            // Example: an API 29 device whose manufacturer string starts with the checked prefix
            // requests 23, and every other device requests 128.
            val mtu = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                val manufacturer = Build.MANUFACTURER
                if (manufacturer.lowercase(Locale.getDefault()).startsWith("samsung")) {
                    23
                } else {
                    128
                }
            } else {
                128
            }
            val requestMtu = gatt.requestMtu(mtu)
            // A false return means the request was never sent. Packets drop to 20 bytes and the
            // row resets. On success the outcome arrives in onMtuChanged.
            if (!requestMtu) {
                LogUtils2.debug("Request mtu failed")
                client.setPostPackageLengthLimit(20)
                val msg = java.lang.String.format(
                    Locale.ENGLISH,
                    "Request mtu %d failed",
                    mtu
                )
                LogUtils2.debugTagged("Bluetooth_connect", msg)
                notifyConnectState(0, connectingIndex)
            }
        }
    }

    /**
     * Sticky subscriber: the latest TextCarrier is delivered again on registration and forwarded
     * to the device as Blufi custom data, but only while a client exists.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun receiveIOCtrlMessage(message: TextCarrier) {
        if (blufiClient != null) {
            val customData = message.text!!.toByteArray()
            blufiClient!!.postCustomData(customData)
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun receiveIOCtrlMessage(message: CheckedFlag?) {
        if (message != null && message.isChecked) {
            // The sticky event is removed first so it cannot finish a later instance of this
            // screen when that instance registers.
            EventBus.getDefault().removeStickyEvent(message)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // A scan restarts only when one of the flags was set. The two companion flags are public
        // and live on the class, not the instance.
        if (pendingSettingsReturn || pendingPermissionReturn || pendingScanRestart) {
            blueContentLayout!!.visibility = View.GONE
            blueTipsLayout!!.visibility = View.VISIBLE
            searchingText!!.visibility = View.VISIBLE
            searchIcon!!.visibility = View.GONE
            searchTipsText!!.visibility = View.GONE
            searchAgainView!!.visibility = View.GONE
            startBleScan()
        }
        // Always cleared here, even when no restart happened.
        pendingScanRestart = false
    }

    override fun onStart() {
        super.onStart()
        // Each visible session starts a fresh capture: old logcat is cleared and the previous log
        // directory is deleted before capture begins.
        LogcatHelper.getInstance().clearLogcat()
        val path = AppConstants.logDir
        if (FileUtils.isFileExists(path)) {
            FileUtils.delete(path)
        }
        LogcatHelper.getInstance().start(this, "Reminder", path)
    }

    override fun onStop() {
        super.onStop()
        // Capture stops first; user id and phone lines are then appended, and the upload runs off
        // the main thread.
        LogcatHelper.getInstance().killLogcat()
        val userUId = SpUtils.getString(this, "USERUID")
        LogcatHelper.getInstance().writeLine("USERUID:    " + userUId)
        val phone = SpUtils.getString(this, "PHONE")
        LogcatHelper.getInstance().writeLine("PHONE:    " + phone + "\n")
        Thread { uploadLogFile() }.start()
    }

    private fun uploadLogFile() {
        val filePath = LogcatHelper.getInstance().getLogPath()
        if (FileUtils.isFileExists(filePath)) {
            val separator = File.separator
            // The file name is whatever follows the last "/", e.g. ".../logs/a.txt" gives "a.txt".
            // It is appended to three fixed folder segments joined with File.separator to form the
            // remote key.
            val fileName = filePath!!.substring(filePath.lastIndexOf("/") + 1)
            val ossFilePath =
                "BabyCam" + separator + "Remind666" + separator + "log" + separator + fileName
            val file = File(filePath)
            OssUtils.uploadAndGetUrl(file, ossFilePath)
        }
    }

    /**
     * State here is shared by every instance of the screen, including the click-throttle
     * timestamp.
     */
    companion object {
        var pendingSettingsReturn = false
        var pendingPermissionReturn = false
        private var lastClickTime: Long = 0

        //连续点击
        fun isRapidClick(): Boolean {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastClickTime < 1000) {
                return true
            }
            lastClickTime = currentTime
            return false
        }
    }
}
