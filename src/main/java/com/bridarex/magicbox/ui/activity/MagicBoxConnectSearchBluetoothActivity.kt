/*
 * Scans for nearby BLE devices with a name and UUID filter, lists them, lets the user connect to
 * one, and then opens the Wi-Fi configuration screen. initData registers the scan and GATT
 * listeners on BleConnectionManager and sets the scan config before the first permission-gated
 * scan starts. Scan results reach mBleScanCallback, are deduplicated by device address and
 * appended to deviceItems, which the adapter displays. Each row's connectStatus (0, 1, 2) changes
 * through setFunctionView, which also locks or unlocks refresh and list gestures while a
 * connection is pending, and mBluetoothCallback moves the selected row as connect, fail and
 * disconnect events arrive.
 */
package com.bridarex.magicbox.ui.activity

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ble.GattListener
import ble.ScanListener
import ble.BleConnectionManager
import bleconfig.BleScanConfigBuilder
import com.hjq.bar.TitleBar
import com.lxj.statelayout.StateLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.bridarex.bluetooth.ble.FilterNameType
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.BaseMagicBoxActivity
import com.bridarex.magicbox.app.MagicBoxApplication
import com.bridarex.magicbox.app.bindView
import com.bridarex.magicbox.ui.adapter.BluetoothDeviceAdapter
import com.bridarex.magicbox.utils.IntentHelper
import com.bridarex.magicbox.utils.PrinterNameHelper
import dispatch.DispatcherHelper
import ext.ScanResultUtils
import ext.TitleBarStyler
import ext.ViewExtensions
import kotlinx.coroutines.launch
import device.connect.BluetoothConnectData
import app.permission.PermissionHelper
import resource.ResourceUtils as ResourceHelper
import ext.ViewUtils
import java.util.LinkedList

class MagicBoxConnectSearchBluetoothActivity() : BaseMagicBoxActivity() {
    /**
     * Assigned in initView, so they stay null until then and every use goes through a null-safe
     * call.
     */
    private var stateLayout: StateLayout? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: BluetoothDeviceAdapter? = null
    /**
     * Chooses both the error view content in updateErrorView and the error button's action in
     * onErrorButtonClick; the initial 0 falls to the rescan branch.
     */
    private var errorCode: Int = 0
    /**
     * Index into deviceItems of the last tapped row; the GATT callbacks and both result listeners
     * write their status to this row.
     */
    private var selectedPosition: Int = 0
    /**
     * Set only when a tap starts a new connection and cleared after onConnectSuccess handles it,
     * so onConnectSuccess ignores connections this screen did not start.
     */
    private var isConnecting = false
    private val scanResults: MutableList<ScanResult> = LinkedList()
    /**
     * Handed to the adapter by reference, so in-place changes show once the adapter is notified;
     * it is changed only on the main thread.
     */
    private val deviceItems: MutableList<BluetoothConnectData> = mutableListOf()
    private val otherWaysView by bindView<View>(R.id.otherWaysTv)
    private val titleBar by bindView<TitleBar>(R.id.titleBar)

    override fun getLayoutId(): Int {
        return R.layout.magic_box_connect_search_bluetooth_activity
    }

    /**
     * The loading view is shown only when asked, on the first load and on an error-button retry,
     * because pull-to-refresh already has its own spinner; the scan itself continues in
     * onScanPermissionResult.
     */
    fun scanWithBluetoothPermission(isShowStateLayout: Boolean) {
        if (isShowStateLayout) {
            lifecycleScope.launch {
                DispatcherHelper.withMain { stateLayout?.showLoading() }
            }
        }
        PermissionHelper.requestBluetoothScan(this) { ok -> onScanPermissionResult(ok) }
    }

    /**
     * On denial it records -2001, so the error view shows the settings prompt and the button opens
     * app settings, and it ends a pending pull-to-refresh so the spinner does not stay.
     */
    private fun onScanPermissionResult(ok: Boolean) {
        if (!ok) {
            errorCode = -2001
            stateLayout?.showError()
            updateErrorView(errorCode)
            if (refreshLayout?.state === RefreshState.Refreshing) {
                refreshLayout?.finishRefresh()
            }
            return
        }
        // Drops any current connection and stops before starting, so each refresh begins from a
        // fresh scan; running in lifecycleScope ties these calls to the activity's lifetime.
        lifecycleScope.launch {
            BleConnectionManager.disconnect()
            BleConnectionManager.stopScan()
            BleConnectionManager.startScan()
        }
    }

    /**
     * The refresh layout argument is not needed; a pull rescans without switching to the loading
     * view.
     */
    private fun onRefresh(it: com.scwang.smart.refresh.layout.api.RefreshLayout) {
        scanWithBluetoothPermission(false)
    }

    /**
     * Fills the error view's image, text and button for the three handled codes and shows the
     * button; any other code leaves the error view as it was.
     */
    private fun updateErrorView(errorCode: Int) {
        val imageView = stateLayout?.errorView?.findViewById<ImageView>(R.id.errorImage)
        val textView = stateLayout?.errorView?.findViewById<TextView>(R.id.errorTxt)
        val button = stateLayout?.errorView?.findViewById<TextView>(R.id.errorBtn)
        when (errorCode) {
            -2001 -> {
                imageView?.setImageDrawable(ResourceHelper.getDrawable(R.drawable.bluetooth_not_open))
                textView?.text = ResourceHelper.getString(R.string.magic_box_blue_wifi_search_set_tips)
                button?.text = ResourceHelper.getString(R.string.blue_wifi_search_set_go)
                button?.let { ViewExtensions.show(it) }
            }

            -2002 -> {
                imageView?.setImageDrawable(ResourceHelper.getDrawable(R.drawable.bluetooth_not_find))
                textView?.text = ResourceHelper.getString(R.string.magic_box_blue_wifi_search_set_gps_tips)
                button?.text = ResourceHelper.getString(R.string.magic_box_blue_wifi_search_set_blue_go)
                button?.let { ViewExtensions.show(it) }
            }

            -1002 -> {
                imageView?.setImageDrawable(ResourceHelper.getDrawable(R.drawable.bluetooth_not_open))
                textView?.text =
                    ResourceHelper.getString(R.string.magic_box_blue_wifi_search_set_blue_tips)
                button?.text = ResourceHelper.getString(R.string.magic_box_blue_wifi_search_set_blue_go)
                button?.let { ViewExtensions.show(it) }
            }
        }

    }

    /**
     * Any code outside the three handled ones, including 0, retries the scan with the loading
     * view.
     */
    private fun onErrorButtonClick(view: View) {
        when (errorCode) {
            -2001 -> IntentHelper.openAppSettings()
            -2002 -> IntentHelper.openLocationSettings()
            -1002 -> IntentHelper.requestBluetoothConnectPermission(this)
            else -> scanWithBluetoothPermission(true)
        }
    }

    /**
     * Builds a scan config with no auto connect or reconnect, MTU 512, the listed UUIDs and
     * printer names matched in full or by prefix, plus continuous scanning with repeat filtering.
     */
    private fun initBluetooth() {
        val config = BleScanConfigBuilder()
            .setAutoConnect(false)
            .setMtu(512)
            .setUuids(
                "59462f12-9543-9999-12c8-58b459a2712d",
                "5c3a659e-897e-45e1-b016-007107c96df7",
                "5c3a659e-897e-45e1-b016-007107c96df7"
            )
            .setFilterNames(PrinterNameHelper.defaultPrinterName())
            .setFilterNameType(FilterNameType.FULL_OR_HEAD)
            .setAutoReconnect(false)
            .setFilterRepeat(true)
            .setKeepScanning(true)
            .setShowLog(false)

        // These listeners are removed in onDestroy; initData runs this before the first scan so no
        // early result or failure is missed.
        BleConnectionManager.addScanListener(mBleScanCallback)
        BleConnectionManager.addGattListener(mBluetoothCallback)
        BleConnectionManager.setScanConfig(config)
    }

    /**
     * Row clicks are routed to onDeviceItemClick.
     */
    private fun initRecyclerView() {
        adapter = BluetoothDeviceAdapter(deviceItems).apply {
            setOnItemClickListener { adapter, view, position ->
                onDeviceItemClick(adapter, view, position)
            }
        }
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = adapter
    }

    /**
     * Stops scanning first so the list does not grow during a connection. Status 0 marks
     * isConnecting, drops any old connection, starts the loading timer, marks the row 1 with the
     * list locked, then connects and records currentDevice. Status 1 keeps the list locked. Status
     * 2 goes straight to the location request and the configuration screen.
     */
    private fun onDeviceItemClick(adapter: com.chad.library.adapter.base.BaseQuickAdapter<*, *>, view: View, position: Int) {
        val status = deviceItems[position].connectStatus
        StringBuilder().append("connectStatus 1=").append(status)
        BleConnectionManager.stopScan()
        StringBuilder().append("connectStatus 2=").append(status)
        selectedPosition = position

        // 0: not connected, 1: connecting, 2: connected
        when (deviceItems[position].connectStatus) {
            0 -> {
                isConnecting = true
                BleConnectionManager.disconnect()
                startTimer()
                setFunctionView(selectedPosition, 1, false)
                deviceItems[position].connectStatus = 1
                // If the row has no scanned device, the method returns here without connecting.
                val device = deviceItems[position].scanResult?.device ?: return
                currentDevice = device
                BleConnectionManager.connect(device)
            }

            1 -> {
                setFunctionView(selectedPosition, 1, false)
            }

            2 -> {
                stopLoadingTimer()
                setFunctionView(selectedPosition, 2, true)
                PermissionHelper.requestLocation(this) { ok -> navigateToDevConfig(ok) }
            }
        }
    }

    /**
     * Opens DevConfigWifiActivity with the arguments false and 201, and its result is delivered to
     * ConnectSearchEnableCallback.
     */
    private fun navigateToDevConfig(ok: Boolean) {
        DevConfigWifiActivity.start(
            false,
            201,
            this,
            ConnectSearchEnableCallback(this)
        )

    }

    /**
     * On RESULT_OK the BLE connection is dropped and the selected row goes back to 0 with the list
     * unlocked; any other result leaves both unchanged. As a nested class it reaches the
     * activity's private members through the reference it holds.
     */
    class ConnectSearchEnableCallback(
        private val activity: MagicBoxConnectSearchBluetoothActivity
    ) : BaseMagicBoxActivity.ActivityResultListener {
        override fun onResult(resultCode: Int, data: Intent?) {
            if (resultCode != Activity.RESULT_OK) return
            BleConnectionManager.disconnect()
            activity.setFunctionView(activity.selectedPosition, 0, true)
        }
    }

    /**
     * Finds the views, wires the title bar back action, the error button and pull-to-refresh, and
     * disables load-more because the list is filled only by scanning.
     */
    override fun initView() {
        getTopView()?.let { ViewUtils.fitStatusBar(it) }
        titleBar?.let { TitleBarStyler.applyStyle(it) }
        titleBar?.setOnTitleBarListener(object : com.hjq.bar.OnTitleBarListener {
            override fun onLeftClick(bar: TitleBar) {
                super.onLeftClick(bar)
                goBack()
            }
        })

        stateLayout = findViewById(R.id.stateLayout)
        stateLayout?.errorView?.findViewById<View>(R.id.errorBtn)
            ?.setOnClickListener { view -> onErrorButtonClick(view) }
        recyclerView = findViewById(R.id.bluetoothScanRv)
        refreshLayout = findViewById(R.id.smartRefreshLayout)
        refreshLayout?.setEnableRefresh(true)
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setOnRefreshListener { onRefresh(it) }
        // Must run after recyclerView is found above, or the layout manager and adapter would be
        // set on null.
        initRecyclerView()
        setClickListeners(R.id.otherWaysTv)
    }

    override fun initData() {
        initBluetooth()
        scanWithBluetoothPermission(true)
    }

    override fun onClick(view: View) {
        super.onClick(view)
    }

    /**
     * 蓝牙扫描结果
     */
    private val mBleScanCallback: ScanListener = object : ScanListener {
        // Ends the loading timer and any pending refresh without touching the list or the state
        // layout.
        override fun onScanLimit() {
            lifecycleScope.launch {
                DispatcherHelper.withMain {
                    stopLoadingTimer()
                    if (refreshLayout?.state === RefreshState.Refreshing) {
                        refreshLayout?.finishRefresh()
                    }
                }
            }
        }

        // Filters off the main thread, builds items only for unseen addresses, then appends them
        // on the main thread and notifies just the inserted range. After that it shows the content
        // view even when nothing is new, which replaces the loading or error view.
        override fun onScanResult(results: List<ScanResult>?) {
            lifecycleScope.launch {
                // lifecycleScope runs on the main thread, so this snapshot is read there and the
                // background block never reads deviceItems while it may be changing.
                val knownAddresses = deviceItems.map { it.scanResult?.device?.address }
                DispatcherHelper.withBackground {
                    val filtered = results?.let { ScanResultUtils.filter(it) }
                    val newItems = mutableListOf<BluetoothConnectData>()
                    filtered?.forEach { scanResult ->
                        val existed = knownAddresses.any { address ->
                            address == scanResult.device?.address
                        }
                        if (!existed) {
                            newItems.add(
                                BluetoothConnectData().apply {
                                    connectStatus = 0
                                    this.scanResult = scanResult
                                }
                            )
                        }
                    }
                    DispatcherHelper.withMain {
                        // Checked again against the current list because other results may have
                        // been added while this batch was being filtered.
                        newItems.removeAll { n ->
                            deviceItems.any { it.scanResult?.device?.address == n.scanResult?.device?.address }
                        }
                        if (newItems.isNotEmpty()) {
                            deviceItems.addAll(newItems)
                            // With 3 existing rows and 2 new items, deviceItems grows to 5 and the
                            // call becomes notifyItemRangeInserted(3, 2).
                            adapter?.notifyItemRangeInserted(
                                deviceItems.size - newItems.size,
                                newItems.size
                            )
                        }
                        stopLoadingTimer()
                        if (refreshLayout?.state === RefreshState.Refreshing) {
                            refreshLayout?.finishRefresh()
                        }
                        stateLayout?.showContent()
                    }
                }
            }
        }

        // The qualified name is needed because the parameter shadows the field. The list is
        // emptied and the error view filled from this code, and a code outside the three handled
        // ones makes the button rescan.
        override fun onScanFail(errorCode: Int) {
            this@MagicBoxConnectSearchBluetoothActivity.errorCode = errorCode
            scanResults.clear()
            lifecycleScope.launch {
                DispatcherHelper.withMain {
                    deviceItems.clear()
                    adapter?.notifyDataSetChanged()
                    stopLoadingTimer()
                    if (refreshLayout?.state === RefreshState.Refreshing) {
                        refreshLayout?.finishRefresh()
                    }
                    stateLayout?.showError()
                    updateErrorView(this@MagicBoxConnectSearchBluetoothActivity.errorCode)
                }
            }
        }
    }

    /**
     * 蓝牙操作
     */
    private val mBluetoothCallback = object : GattListener {
        // Puts the selected row back to 0 and unlocks refresh and list gestures.
        override fun onDisconnected() {
            lifecycleScope.launch {
                DispatcherHelper.withMain {
                    stopLoadingTimer()
                    setFunctionView(selectedPosition, 0, true)
                }
            }

        }

        // Write, read, notify and RSSI events are not used by this screen.
        override fun onDataWritten(data: ByteArray?, success: Boolean) {
        }

        override fun onCharacteristicRead(characteristic: BluetoothGattCharacteristic?) {
        }

        override fun onCharacteristicChanged(
            value: ByteArray?,
            ok: Boolean,
            characteristic: BluetoothGattCharacteristic?
        ) {
        }

        override fun onRssiRead(rssi: Int, status: Int) {
        }


        // Marks the row as 2, then asks for location permission and opens the configuration
        // screen, and clears isConnecting so a later success event does not open it again.
        override fun onConnectSuccess(gatt: BluetoothGatt?, status: Int) {
            if (!isConnecting) return
            lifecycleScope.launch {
                DispatcherHelper.withMain {
                    stopLoadingTimer()
                    setFunctionView(selectedPosition, 2, true)
                    PermissionHelper.requestLocation(this@MagicBoxConnectSearchBluetoothActivity) { ok ->
                        DevConfigWifiActivity.start(
                            false, 201,
                            this@MagicBoxConnectSearchBluetoothActivity,
                            ConnectSuccessEnableCallback(this@MagicBoxConnectSearchBluetoothActivity)
                        )
                    }
                    isConnecting = false
                }
            }
        }

        // Puts the selected row back to 0 and unlocks the list so another device can be tapped.
        override fun onConnectFail(code: Int) {
            lifecycleScope.launch {
                DispatcherHelper.withMain {
                    stopLoadingTimer()
                    setFunctionView(selectedPosition, 0, true)
                }
            }

        }
    }

    /**
     * Same handling as ConnectSearchEnableCallback, used when the configuration screen was opened
     * right after a connection succeeded.
     */
    class ConnectSuccessEnableCallback(
        private val activity: MagicBoxConnectSearchBluetoothActivity
    ) : BaseMagicBoxActivity.ActivityResultListener {
        override fun onResult(resultCode: Int, data: Intent?) {
            if (resultCode != Activity.RESULT_OK) return
                BleConnectionManager.disconnect()
                activity.setFunctionView(activity.selectedPosition, 0, true)

        }
    }

    /**
     * Writes the status into deviceItems[position], so position must be a valid index. It passes
     * the same list back to the adapter to redraw it and toggles refresh, clicks, scrolling,
     * nested scrolling and long-press with isEnable. For example, (pos, 1, false) locks the screen
     * while connecting and (pos, 0, true) frees it after a failure.
     */
    private fun setFunctionView(position: Int, connectStatus: Int, isEnable: Boolean) {
        StringBuilder()
            .append("setFunctionView ,, connectStatus =")
            .append(connectStatus).append(", isEnable = ").append(isEnable)

        deviceItems[position].connectStatus = connectStatus
        adapter?.setNewData(deviceItems)
        //禁止刷新
        refreshLayout?.setEnableRefresh(isEnable)
        refreshLayout?.isClickable = isEnable
        //禁止scan滚动
        recyclerView?.isEnabled = isEnable
        recyclerView?.isNestedScrollingEnabled = isEnable
        //禁止scan长按事件
        recyclerView?.isLongClickable = isEnable
    }

    /**
     * Scanning runs only while the screen is in the foreground, and stops again in onPause.
     */
    override fun onResume() {
        super.onResume()
        BleConnectionManager.startScan()
    }

    override fun onPause() {
        super.onPause()
        BleConnectionManager.stopScan()
    }

    /**
     * Removing the listeners stops callbacks from reaching this destroyed activity. The connection
     * stays open only when the application's keepBleConnection returns true.
     */
    override fun onDestroy() {
        super.onDestroy()
        BleConnectionManager.removeScanListener(mBleScanCallback)
        BleConnectionManager.removeGattListener(mBluetoothCallback)
        BleConnectionManager.stopScan()
        if (MagicBoxApplication.instance().keepBleConnection()) {
            return
        } else {
            BleConnectionManager.disconnect()
        }
    }


    /**
     * currentDevice lives in the companion, so it outlasts this activity instance; it is set when
     * a tap starts a connection and read through getCurrentDevice.
     */
    companion object ConnectSearchCompanion {
        private var currentDevice: BluetoothDevice? = null;

        fun getCurrentDevice(): BluetoothDevice? {
            return currentDevice
        }

        fun launch() {
            IntentHelper.startActivityByClass(MagicBoxConnectSearchBluetoothActivity::class.java)
        }
    }
}
