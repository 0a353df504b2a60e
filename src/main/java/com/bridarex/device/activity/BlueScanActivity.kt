/*
 * Scans for nearby Bluetooth LE devices, lists each distinct device once, and starts a connection
 * when one is tapped. onResume registers a BluetoothHelper listener and starts scanning, then
 * resetViews asks for scan permission, clears earlier results and restarts the scan; onPause stops
 * scanning and disconnects when permissions allow. Results, errors and enable results arrive
 * through the listener and drive addDevice, showErrorTips and handleConnectResult, which share
 * connectBeans with the adapter and index it by selectedIndex. Each bean's connectStatus moves
 * between 0 (not connected), 1 (connecting) and 2 (connected), and the stored error code also
 * decides what the retry link does.
 */
package com.bridarex.device.activity

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.permission.PermissionHelper
import com.gyf.immersionbar.ImmersionBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.R
import com.bridarex.device.adapter.BlufiDeviceAdapter
import com.bridarex.device.data.BlufiConnectBean
import com.bridarex.device.util.BluetoothHelper
import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * Declared open so subclasses can override shouldFilterDevices, getScanParams and hideLoading; the
 * connected path relies on a subclass hideLoading to move on.
 */
open class BlueScanActivity : BaseActivity2() {

    private var tipsLayout: ConstraintLayout? = null
    private var contentLayout: ConstraintLayout? = null
    private var searchingText: TextView? = null
    private var searchIcon: ImageView? = null
    private var searchTipsText: TextView? = null
    private var searchAgainText: TextView? = null
    private var loadingText: TextView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var deviceList: RecyclerView? = null

    private var adapter: BlufiDeviceAdapter? = null
    /**
     * Last error from the scan listener or the permission request; the retry link reads it, and it
     * is only replaced when a new error arrives.
     */
    private var errorCode = 0
    /**
     * Makes hideLoading run for just the first successful connection after each onResume, which
     * sets it back to false.
     */
    private var tipsShown = false
    /**
     * Time in milliseconds of the last accepted list tap, used by isClickTooFast.
     */
    private var lastClickTime: Long = 0

    /**
     * Keyed by device MAC address and used only to skip repeat results; connectBeans keeps
     * discovery order and is the same list object the adapter displays.
     */
    private val scannedDevices = HashMap<String, ScanResult>()
    private val connectBeans = mutableListOf<BlufiConnectBean>()
    /**
     * Set on each tap before handleConnectResult, and also used when onEnableResult reports the
     * outcome later.
     */
    private var selectedIndex = 0

    override fun getLayoutId() = R.layout.activity_blue_scan

    /** 初始化视图，设置点击事件和权限处理逻辑，处理各种搜索失败或权限问题的情况。 */
    override fun initViews() {
        tipsLayout = findViewById(R.id.cl_blue_tips)
        contentLayout = findViewById(R.id.cl_blue_content)
        searchingText = findViewById(R.id.tv_searching)
        searchIcon = findViewById(R.id.iv_blue_search)
        searchTipsText = findViewById(R.id.tv_search_tips)
        searchAgainText = findViewById(R.id.tv_search_again)
        loadingText = findViewById(R.id.blueLoading)
        refreshLayout = findViewById(R.id.refreshLayout)
        deviceList = findViewById(R.id.wifiRecyclerView)

        // 初始化 UI 状态
        contentLayout?.visibility = View.GONE
        tipsLayout?.visibility = View.VISIBLE
        searchingText?.visibility = View.VISIBLE
        searchIcon?.visibility = View.GONE
        searchTipsText?.visibility = View.GONE
        searchAgainText?.visibility = View.GONE

        // 给按钮添加下划线并设置点击事件
        searchAgainText?.paint?.let { it.flags = it.flags or Paint.UNDERLINE_TEXT_FLAG }

        searchAgainText?.setOnClickListener {
            // Codes -1002, -2001 and -2002 send the user to Bluetooth, app or location settings;
            // any other code restores the searching tips and searches again.
            when (errorCode) {
                -1002 -> PermissionHelper.openBluetoothSettings(this)
                -2001 -> PermissionHelper.openAppSettings(this)
                -2002 -> PermissionHelper.openLocationSettings(this)
                else -> {
                    contentLayout?.visibility = View.GONE
                    tipsLayout?.visibility = View.VISIBLE
                    searchingText?.visibility = View.VISIBLE
                    searchIcon?.visibility = View.GONE
                    searchTipsText?.visibility = View.GONE
                    searchAgainText?.visibility = View.GONE
                    startSearch()
                }
            }
        }

        refreshLayout?.setEnableLoadMore(false)
        // Pull-down reruns the permission check and scan; finishRefresh is called when a device is
        // found or an error is shown.
        refreshLayout?.setOnRefreshListener {
            startSearch()
        }

        initRecyclerView()
    }

    /** 显示搜索提示并在权限通过后重新扫描。 */
    private fun startSearch() {
        loadingText?.visibility = View.VISIBLE
        loadingText?.text = getString(R.string.blue_searching)
        // On grant, the running scan and connection are stopped before the list is cleared and the
        // scan restarted, so old results never mix into the new list; denial maps to -2001, whose
        // retry opens app settings.
        PermissionHelper.requestBluetoothScan(this) { granted ->
            if (granted) {
                stopScan()
                clearScanResults()
            } else {
                errorCode = -2001
                showErrorTips(errorCode)
            }
        }
    }

    /** 停止蓝牙扫描并断开连接。 */
    private fun stopScan() {
        // Without permissions the helper calls are skipped and nothing is reported.
        if (!BluetoothHelper.getInstance().hasBluetoothPermissions()) return
        BluetoothHelper.getInstance().stopScan()
        BluetoothHelper.getInstance().disconnect()
    }

    /** 清除已扫描的设备，重置扫描结果，重新启动扫描。 */
    private fun clearScanResults() {
        if (!BluetoothHelper.getInstance().hasBluetoothPermissions()) return
        scannedDevices.clear()
        connectBeans.clear()
        // Passing the same list back makes the adapter redraw the now empty rows.
        adapter?.setNewData(connectBeans)
        BluetoothHelper.getInstance().startScan()
    }

    /** 重置视图状态并重新搜索。 */
    private fun resetViews() {
        contentLayout?.visibility = View.GONE
        tipsLayout?.visibility = View.VISIBLE
        searchingText?.visibility = View.VISIBLE
        searchIcon?.visibility = View.GONE
        searchTipsText?.visibility = View.GONE
        searchAgainText?.visibility = View.GONE
        startSearch()
    }

    /** 初始化设备列表适配器，绑定设备列表，处理设备点击事件，进行连接操作。 */
    private fun initRecyclerView() {
        // The adapter wraps connectBeans directly, so later mutations followed by setNewData
        // refresh the rows.
        adapter = BlufiDeviceAdapter(connectBeans)
        val layoutManager = LinearLayoutManager(this).apply { orientation = LinearLayoutManager.VERTICAL }
        deviceList?.layoutManager = layoutManager
        deviceList?.adapter = adapter

        adapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, itemView: View?, position: Int) {
                if (isClickTooFast()) return
                // Scanning stops on every accepted tap, even one on a device that is already
                // connecting.
                BluetoothHelper.getInstance().stopScan()

                // Status 0 shows the dialog and becomes 1, so handleConnectResult starts a
                // connect; status 1 ignores the tap; status 2 skips the dialog and passes 2
                // straight through, rerunning the connected path.
                if (connectBeans[position].connectStatus == 0) showLoading()
                if (connectBeans[position].connectStatus == 1) return

                if (connectBeans[position].connectStatus == 0) {
                    connectBeans[position].connectStatus = 1
                }
                selectedIndex = position
                handleConnectResult(connectBeans[position].connectStatus)
            }
        })
    }

    /** 防止用户快速点击设备列表。 */
    private fun isClickTooFast(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Example: taps at 5000 and 5600 ms reject the second, leaving lastClickTime at 5000; a
        // tap at 6000 passes since the gap equals 1000 and is not below it.
        if (currentTime - lastClickTime < 1000) return true
        lastClickTime = currentTime
        return false
    }

    /** 隐藏加载提示框。 */
    override fun hideLoading() {
        // Hides both the dialog and the inline searching text.
        dismissLoading()
        loadingText?.visibility = View.GONE
    }

    /**
     * Subclasses return true to scan with the filter from getScanParams.
     */
    open fun shouldFilterDevices(): Boolean = false
    /** 启动蓝牙扫描。 */
    private fun startBluetoothScan() {
        // A null SSID filter becomes an empty string; the Boolean goes to the helper as the
        // hidden-name flag.
        val (ssidFilter, hiddenNameFilter) = getScanParams()
        BluetoothHelper.getInstance()
            .setListener(object : BluetoothHelper.BluetoothListener {
                override fun onDeviceFound(result: ScanResult) {
                    // Every result hides loading and ends the refresh, even when addDevice drops
                    // it as a repeat.
                    dismissLoading()
                    loadingText?.visibility = View.GONE
                    addDevice(result)
                    refreshLayout?.finishRefresh()
                }

                override fun onDataReceived(data: ByteArray) {}
                override fun onWriteReady() {}
                override fun onError(errorCode: Int) {
                    dismissLoading()
                    loadingText?.visibility = View.GONE
                    // The parameter shadows the field, so the qualified name is needed to store
                    // it.
                    this@BlueScanActivity.errorCode = errorCode
                    showErrorTips(this@BlueScanActivity.errorCode)
                }

                override fun onEnableResult(status: Boolean) {
                    // Read as the outcome for selectedIndex: true marks the row connected (2),
                    // false failed (0).
                    if (status) handleConnectResult(2) else handleConnectResult(0)
                }
            })
            .attachActivity(this)
            .setDeviceFilter(ssidFilter.orEmpty(), hiddenNameFilter)
            .scanDevices(this, filterDevices = shouldFilterDevices())
    }

    /** 添加扫描到的蓝牙设备 */
    private fun addDevice(scanResult: ScanResult) {
        // The first ScanResult per address is kept; later results for that address never update
        // the row.
        if (scannedDevices[scanResult.device.address] != null) return
        scannedDevices[scanResult.device.address] = scanResult
        connectBeans.add(BlufiConnectBean(scanResult, 0))
        adapter?.setNewData(connectBeans)
        // The first new device switches from the tips view to the list.
        contentLayout?.visibility = View.VISIBLE
        tipsLayout?.visibility = View.GONE
    }

    /** 处理连接事件 */
    private fun handleConnectResult(connectionState: Int) {
        // Values other than 0, 1 and 2 do nothing.
        when {
            connectionState == 1 -> {
                // 处理设备连接
                val device: BluetoothDevice? = connectBeans[selectedIndex].scanResult?.device
                device?.let {
                    // BlueBindingActivity gets the device before connect is called on it.
                    BlueBindingActivity.setDevice(it)
                    BluetoothHelper.getInstance().connect(it) // 连接设备
                }
                // Passing false locks refresh and the list while connecting; the 2 and 0 paths
                // unlock them.
                updateConnectStatus(selectedIndex, 1, false)
            }

            connectionState == 2 -> {
                // 设备连接成功
                updateConnectStatus(selectedIndex, 2, true)
                // hideLoading opens the next page in the subclasses, so it runs once a search; a
                // later connect only dismisses the dialog.
                if (!tipsShown) {
                    tipsShown = true
                    hideLoading()
                } else {
                    dismissLoading()
                }
            }

            connectionState == 0 -> {
                // 连接失败，更新状态
                updateConnectStatus(selectedIndex, 0, true)
                dismissLoading()
            }
        }
    }

    /** 更新连接状态 */
    private fun updateConnectStatus(position: Int, status: Int, shouldEnable: Boolean) {
        // Example: updateConnectStatus(3, 1, false) marks row 3 connecting and turns off
        // pull-to-refresh and list scrolling and long clicks.
        connectBeans[position].connectStatus = status
        adapter?.setNewData(connectBeans)
        refreshLayout?.setEnableRefresh(shouldEnable)
        refreshLayout?.isClickable = shouldEnable
        contentLayout?.isEnabled = shouldEnable
        deviceList?.isEnabled = shouldEnable
        deviceList?.isNestedScrollingEnabled = shouldEnable
        deviceList?.isLongClickable = shouldEnable
    }

    /** 展示错误信息 */
    private fun showErrorTips(errorCode: Int) {
        // Codes outside the three cases below still show the error layout but keep whatever text
        // and icon were set last, since the when has no else.
        contentLayout?.visibility = View.GONE
        tipsLayout?.visibility = View.VISIBLE
        searchingText?.visibility = View.GONE
        searchIcon?.visibility = View.VISIBLE
        searchTipsText?.visibility = View.VISIBLE
        searchAgainText?.visibility = View.VISIBLE
        refreshLayout?.finishRefresh()

        when (errorCode) {
            -1002 -> {
                searchTipsText?.text = resources.getString(R.string.blue_wifi_search_set_blue_tips)
                searchAgainText?.text = resources.getString(R.string.blue_wifi_search_set_blue_go)
                // Density 0 makes Resources use the current configuration's density.
                searchIcon?.setImageDrawable(resources.getDrawableForDensity(R.drawable.blue_wifi_search, 0, null))
            }

            -2001 -> {
                searchTipsText?.text = resources.getString(R.string.blue_wifi_search_set_tips)
                searchAgainText?.text = resources.getString(R.string.blue_wifi_search_set_go)
                searchIcon?.setImageDrawable(resources.getDrawableForDensity(R.drawable.blue_wifi_search, 0, null))
            }

            -2002 -> {
                searchTipsText?.text = resources.getString(R.string.blue_wifi_search_set_gps_tips)
                searchAgainText?.text = resources.getString(R.string.blue_wifi_search_set_go)
                searchIcon?.setImageDrawable(resources.getDrawableForDensity(R.drawable.blue_loaction_service, 0, null))
            }
        }
    }

    /** 扫描过滤参数，子类可覆盖。 */
    open fun getScanParams(): Pair<String?, Boolean> = Pair("", true)

    companion object {
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout: TitleLayout = findViewById(R.id.titleLayout)
        // Goes through the dispatcher so any registered back callbacks run.
        titleLayout.setOnLeftViewClickListener { _: View? -> onBackPressedDispatcher.onBackPressed() }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the page stops the scan and drops any connection.
        stopScan()
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered and a scan started first; resetViews then stops, clears and
        // restarts it once permission is granted, and tipsShown is reset so the next successful
        // connect calls hideLoading again.
        startBluetoothScan()
        resetViews()
        tipsShown = false
    }
}
