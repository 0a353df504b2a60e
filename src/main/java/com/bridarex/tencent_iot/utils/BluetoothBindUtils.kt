/*
 * Runs a Bluetooth LE binding flow for an AppCompatActivity: it scans for devices whose advertised
 * name matches a filter, connects over GATT, writes to one characteristic and polls another for a
 * JSON bind status. Scan results pass from scanCallback into bluetoothLeScan, which stops scanning
 * on the first name match and hands the address-keyed map to the ScanResultListener. After
 * connect, bluetoothGattCallback requests service discovery, finds the write and notification
 * characteristics by the companion UUIDs, starts the read loop and signals onCanWrite. So
 * setDeviceFilter and setUUID belong before scanBluetooth, and writeData after onCanWrite. Both
 * polling loops run in the activity's lifecycleScope, so they end with the activity or on
 * stopConnect.
 */
package com.bridarex.tencent_iot.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * Permission checks are suppressed for the whole class, so callers must already hold the Bluetooth
 * and location permissions before scanning or connecting.
 */
@SuppressLint("MissingPermission")
class BluetoothBindUtils(private val activity: AppCompatActivity) {

    //##########################################################
    //属性
    //##########################################################
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    private var bluetoothGatt: BluetoothGatt? = null

    /**
     * Compared for equality with the advertised name; when set, it is also passed to the system
     * scan filter.
     */
    private var filterName: String = ""
    /**
     * Matched as a substring of the advertised name, only inside bluetoothLeScan.
     */
    private var filterNameHead: String = ""
    /**
     * Keyed by device address, so repeated advertisements from one device replace its earlier
     * entry; cleared at the start of each scanBluetooth.
     */
    private val deviceMap = HashMap<String, ScanResult>()
    private var scanResultListener: ScanResultListener? = null

    private var gattCallback: GattCallback? = null

    //写入数据用的特征
    private var writeGattCharacteristic: BluetoothGattCharacteristic? = null

    //不响应设备主动上报的状态
    private var resetStatusIgnoredDevice: Boolean = false

    /**
     * writeData cancels the previous writeJob before launching a new one, so at most one write
     * loop runs.
     */
    private var readJob: Job? = null
    private var writeJob: Job? = null

    companion object {
        private const val TAG = "Bluetooth"

        const val NO_BLUE: String = "no_blue"
        const val NO_SERVICE: String = "no_service"
        const val NO_PERMISSION: String = "no_permission"

        /**
         * Held in the companion object, so setUUID on any instance changes the UUIDs used by every
         * instance.
         */
        private var serviceUUID =
            UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb")
        private var writeUUID =
            UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
        private var notificationUUID =
            UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
    }

    //##########################################################
    //扫描
    //##########################################################
    interface ScanResultListener {
        fun onLeScan(map: Map<String, ScanResult>)
        fun onFailed(state: String)
    }

    /**
     * Devices that advertise no name are dropped before any matching.
     */
    private fun bluetoothLeScan(scanResult: ScanResult) {
        val name = scanResult.device.name ?: return

        "scanResult.device.name=${scanResult.device.name}"

        if (name == this.filterName || name.contains(this.filterNameHead)) {
            // Stopping here means the first match ends the scan, so the listener usually receives
            // a map with one entry.
            stopScan()
            //android 8.0 以上
            val advertisingSid = scanResult.advertisingSid
            val dataStatus = scanResult.dataStatus
            val isConnectable = scanResult.isConnectable
            val isLegacy = scanResult.isLegacy
            val periodicAdvertisingInterval = scanResult.periodicAdvertisingInterval
            val primaryPhy = scanResult.primaryPhy
            val secondaryPhy = scanResult.secondaryPhy
            val txPower = scanResult.txPower
            val rssi = scanResult.rssi
            val timestampNanos = scanResult.timestampNanos
            val address = scanResult.device.address
            val name = scanResult.device.name
            val uuids = scanResult.device.uuids

            "filter advertisingSid=$advertisingSid" +
                    "\ndataStatus=$dataStatus" +
                    "\nisConnectable=$isConnectable" +
                    "\nisLegacy=$isLegacy" +
                    "\nperiodicAdvertisingInterval=$periodicAdvertisingInterval" +
                    "\nprimaryPhy=$primaryPhy" +
                    "\nsecondaryPhy=$secondaryPhy" +
                    "\ntxPower=$txPower" +
                    "\nrssi=$rssi" +
                    "\ntimestampNanos=$timestampNanos" +
                    "\nscanResult.device.address=$address" +
                    "\nscanResult.device.name=$name" +
                    "\nscanResult.device.uuids=$uuids"

            // The listener gets the live map, not a copy, so later matches or a new scan change
            // what it holds.
            deviceMap[scanResult.device.address] = scanResult
            if (deviceMap.isNotEmpty()) {
                this.scanResultListener?.onLeScan(deviceMap)
            }
        }
    }

    //##########################################################
    //扫描、停止扫描
    //##########################################################
    private val scanCallback = object : ScanCallback() {
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
            results?.forEach { scanResult ->
                bluetoothLeScan(scanResult)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            "onScanFailed errorCode=$errorCode"
            // The numeric error code is passed as a decimal string, for example "2", which keeps
            // it apart from the NO_BLUE and NO_SERVICE strings.
            scanResultListener?.onFailed(errorCode.toString())
        }

        override fun onScanResult(callbackType: Int, scanResult: ScanResult?) {
            super.onScanResult(callbackType, scanResult)
            scanResult?.let {
                bluetoothLeScan(it)
            }
        }
    }

    //##########################################################
    //连接、写入、断开连接
    //##########################################################
    interface GattCallback {
        fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int)
        fun onReConnect(status: Int)
        fun onCanWrite()
        fun onBindStatus(status: Int)
    }


    private val bluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            "onConnectionStateChange status=$status newState=$newState"
            gattCallback?.onConnectionStateChange(gatt, status, newState)

            // Any non-success status goes to onReConnect; a disconnect that reports GATT_SUCCESS
            // triggers neither discovery nor onReConnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //连接成功
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    gatt?.discoverServices()
                }
            } else {
                gattCallback?.onReConnect(status)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            // The MTU request is sent whatever the discovery status, before the characteristics
            // are looked up.
            gatt?.requestMtu(512)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                val service = gatt?.getService(serviceUUID)
                writeGattCharacteristic = service?.getCharacteristic(writeUUID)
                // onCanWrite fires only when the notification characteristic exists; if the write
                // characteristic is missing, writeGattCharacteristic stays null and writeData
                // keeps looping without sending.
                service?.getCharacteristic(notificationUUID)?.let { notify ->
                    val enable = gatt!!.setCharacteristicNotification(notify, true)
                    //启动读取任务
                    startReadJob(notify)

                    "onServicesDiscovered enable=$enable"
                    gattCallback?.onCanWrite()
                }
            }
        }
    }

    //##########################################################
    //扫描、停止扫描
    //##########################################################
    fun scanBluetooth(activity: Activity, scanResultListener: ScanResultListener) {
        // Each scan starts with an empty map and replaces the previous listener.
        deviceMap.clear()
        this.scanResultListener = scanResultListener

        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        this.bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
        // With no adapter, isEnabled is null rather than false, but the scanner is then null too,
        // so the scan still fails with NO_BLUE.
        if (bluetoothAdapter?.isEnabled == false || bluetoothLeScanner == null) {
            scanResultListener.onFailed(NO_BLUE)
            return
        }

        // Stops any scan still running on the same scanCallback before a new one is registered.
        stopScan()

        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Checked after Bluetooth, so a disabled adapter reports NO_BLUE before a disabled
        // location service reports NO_SERVICE.
        val gpsOpen = LocationManagerCompat.isLocationEnabled(lm)
        if (!gpsOpen) {
            scanResultListener.onFailed(NO_SERVICE)
            return
        }

        // Classic discovery runs alongside the LE scan; its result is only kept for the trace
        // string below.
        val startDiscovery = bluetoothAdapter?.startDiscovery()

        // Only an exact name reaches the system filter; with only a name fragment set, the scan is
        // unfiltered and bluetoothLeScan does all the matching.
        if (filterName.isNotEmpty()) {
            //带上名字过滤
            val filter = ScanFilter.Builder().setDeviceName(filterName).build()
            val filters = arrayListOf(filter)
            //创建scanSetting
            val settings =
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            bluetoothLeScanner?.startScan(filters, settings, scanCallback) // 开启扫描
        } else {
            bluetoothLeScanner?.startScan(scanCallback) // 开启扫描
        }

        "startScan...startDiscovery=$startDiscovery"
    }

    //过滤设备(两个都设置的话是以设备名称为准)
    fun setDeviceFilter(filterName: String, exactName: Boolean = true) {
        // Both filters can be set; an exact name then also narrows the system scan, so the
        // fragment only sees devices with that exact name.
        if (exactName) {
            this.filterName = filterName
        } else {
            this.filterNameHead = filterName
        }
    }

    /**
     * The new UUIDs take effect at the next onServicesDiscovered, not on an existing connection.
     */
    fun setUUID(sUUid: UUID, wUUID: UUID, nUUID: UUID) {
        serviceUUID = sUUid
        writeUUID = wUUID
        notificationUUID = nUUID
    }

    fun stopScan() {
        // Exceptions from stopping are printed and swallowed, so scanBluetooth and bluetoothLeScan
        // can call this at any time.
        try {
            bluetoothLeScanner?.stopScan(scanCallback)
            val stopDiscovery = bluetoothAdapter?.cancelDiscovery()
            "stopScan...cancelDiscovery=$stopDiscovery"
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //##########################################################
    //连接、断开连接
    //##########################################################
    fun connect(context: Context, bluetoothDevice: BluetoothDevice, callback: GattCallback) {
        // Connects with autoConnect false over the LE transport; setting resetStatusIgnoredDevice
        // makes readEvent report 0 until the device sends a non-negative bind_status.
        gattCallback = callback
        bluetoothGatt =
            bluetoothDevice.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE)
        resetStatusIgnoredDevice = true
    }

    /**
     * The read loop and any pending write are cancelled before the GATT connection is closed, so
     * no loop uses a closed handle; a fresh connect is needed afterwards.
     */
    fun stopConnect() {
        stopReadJob()
        writeJob?.cancel()
        writeJob = null
        bluetoothGatt?.apply {
            discoverServices()
            disconnect()
            close()
        }
    }

    fun writeData(data: ByteArray) {
        writeJob?.cancel()
        // Retries every 300 ms until writeCharacteristic returns true; for example, two refused
        // attempts put the successful write about 600 ms after the call.
        writeJob = activity.lifecycleScope.launch {
            while (isActive) {
                ensureActive()
                writeGattCharacteristic?.let { characteristic ->
                    characteristic.value = data
                    //向设备发送数据
                    val isWrite = bluetoothGatt?.writeCharacteristic(characteristic) ?: false

                    if (isWrite){
                        // cancel() only marks the coroutine; the log line still runs, then delay
                        // throws and the loop ends with no further write.
                        cancel()
                    }
                    Log.e(TAG, "writeData...isWrite=$isWrite")
                }
                delay(300)
            }
        }
    }

    private fun startReadJob(characteristic: BluetoothGattCharacteristic) {
        // Every 500 ms this requests a read and parses whatever value the characteristic object
        // holds at that moment.
        readJob = activity.lifecycleScope.launch {
            while (isActive) {
                ensureActive()
                bluetoothGatt?.readCharacteristic(characteristic)
                characteristic.value?.let {
                    readEvent(it)
                }
                delay(500)
            }
        }
    }

    private fun stopReadJob() {
        readJob?.cancel()
        readJob = null
    }

    //##########################################################
    //读取状态
    //##########################################################

    private fun readEvent(bytes: ByteArray) {
        // An empty value is reported as bind status 0.
        if (bytes.isEmpty()) {
            gattCallback?.onBindStatus(0)
        } else {
            val valueString = bytes.toString(Charsets.UTF_8)
            "valueString=$valueString"

            try {
                val jsonObject = JSONObject(valueString)
                // A missing or non-integer bind_status throws here; the catch below then sends no
                // callback.
                val bindStatus = jsonObject.getInt("bind_status")
                // Example: after connect the flag is true, so {"bind_status":-1} is reported as 0;
                // once {"bind_status":2} clears the flag, a later -1 is reported as -1.
                if (bindStatus >= 0){
                    resetStatusIgnoredDevice = false
                }

                if (resetStatusIgnoredDevice){
                    gattCallback?.onBindStatus(0)
                }else{
                    gattCallback?.onBindStatus(bindStatus)
                }
            } catch (e: Exception) {
                "获取发送状态出现异常[${e.message}]"
            }
        }
    }
}
