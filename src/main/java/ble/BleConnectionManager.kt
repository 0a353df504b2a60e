/*
 * Scan, link and listener state all live in one shared object. startScan feeds each result through
 * the name filter into an address-keyed device map, and the whole map goes to scan listeners.
 * connect opens one GATT link, and its callbacks run in a fixed chain: connected, MTU request,
 * service discovery, then notify setup and the write characteristic lookup. write works only after
 * that chain has stored the write characteristic. The scan config is read at each use, so a config
 * set mid-scan takes effect on the next result.
 */
package ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import bleconfig.BleScanConfigBuilder
import com.blankj.utilcode.util.Utils
import com.bridarex.bluetooth.ble.BleParams
import com.bridarex.bluetooth.ble.FilterNameType
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's one BLE link to a magic box, on Android's Bluetooth API: scans for devices whose name
 * matches the scan config, connects, finds the config's service with its write and notify
 * characteristics, turns notifications on, writes data and tells every listener what happens.
 */
@SuppressLint("MissingPermission")
object BleConnectionManager {
    /**
     * This is the standard Client Characteristic Configuration descriptor UUID. Writing
     * ENABLE_NOTIFICATION_VALUE to it on the notify characteristic makes the remote side send
     * notifications.
     */
    private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Both listener lists are copy-on-write, so each forEach walks a snapshot and a listener may
     * remove itself during a callback.
     */
    private val gattListeners = CopyOnWriteArrayList<GattListener>()
    private val scanListeners = CopyOnWriteArrayList<ScanListener>()
    /**
     * setScanConfig replaces the whole builder, and params reads through it, so every lookup sees
     * the latest config.
     */
    private var config = BleScanConfigBuilder()
    /**
     * Devices are keyed by address in first-seen order. A later result for the same address
     * replaces the stored ScanResult but keeps its place.
     */
    private val found = LinkedHashMap<String, ScanResult>()
    /**
     * This flag blocks a second startScan and makes stopScan skip when no scan runs. onScanFailed
     * clears it too.
     */
    private var scanning = false
    /**
     * connect sets this and disconnect clears it. A disconnect reported by the stack leaves it
     * set, so the next connect or disconnect still closes this object.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * This is non-null only after service discovery found the write characteristic; write and
     * isConnected depend on it.
     */
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * This is true from a successful connect until a disconnect. The disconnect branch uses it to
     * tell a dropped link from a failed connect.
     */
    private var connected = false

    private val params: BleParams get() = config.params

    /**
     * This is null when the service or adapter is unavailable; startScan and stopScan both allow
     * for that.
     */
    private fun adapter(): BluetoothAdapter? =
        (Utils.getApp().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    fun setScanConfig(config: BleScanConfigBuilder) {
        this.config = config
    }

    fun addScanListener(listener: ScanListener) {
        // The contains check stops a listener from being added twice, so it hears each event once.
        if (!scanListeners.contains(listener)) scanListeners.add(listener)
    }

    fun removeScanListener(listener: ScanListener) {
        scanListeners.remove(listener)
    }

    fun addGattListener(listener: GattListener) {
        if (!gattListeners.contains(listener)) gattListeners.add(listener)
    }

    fun removeGattListener(listener: GattListener) {
        gattListeners.remove(listener)
    }

    /**
     * These four aliases all act on the same gatt listener list.
     */
    fun addCallback(listener: GattListener) = addGattListener(listener)
    fun addListener(listener: GattListener) = addGattListener(listener)
    fun removeCallback(listener: GattListener) = removeGattListener(listener)
    fun removeListener(listener: GattListener) = removeGattListener(listener)

    /** Whether a box's write characteristic is ready. */
    fun isConnected(): Boolean = connected && writeChar != null

    /** Forgets the devices of earlier scans. */
    fun prepare() {
        found.clear()
    }

    /**
     * The same instance must reach stopScan as reached startScan, since the scanner identifies a
     * scan by its callback.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onResults(listOf(result))
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            onResults(results)
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag lets a later startScan try again.
            scanning = false
            scanListeners.forEach { it.onScanFailed(errorCode) }
        }
    }

    private fun onResults(results: List<ScanResult>) {
        // The name is taken from the advertisement's scan record first, then from the device's
        // cached name.
        val matching = results.filter { matches(it.scanRecord?.deviceName ?: it.device.name) }
        if (matching.isEmpty()) return
        var added = false
        // put returns null only for a new address. For example, A (known) plus B (new) sets added,
        // but a lone repeat of A does not.
        matching.forEach { if (found.put(it.device.address, it) == null) added = true }
        // With filterRepeat, batches that only refresh known devices are not reported.
        if (config.filterRepeat && !added) return
        // Listeners get a copy of the whole map in first-seen order, not just this batch.
        scanListeners.forEach { it.onScanResults(found.values.toList()) }
    }

    private fun matches(name: String?): Boolean {
        // With no filter name every device matches, even one with no name.
        val filter = params.filterName ?: return true
        if (name == null) return false
        // For filter "Box", "Box" passes all four types, "Box-12" passes all but FULL, and "MyBox"
        // passes only CONTAIN. Any other type passes every name.
        return when (params.filterNameType) {
            FilterNameType.FULL -> name == filter
            FilterNameType.HEAD -> name.startsWith(filter)
            FilterNameType.FULL_OR_HEAD -> name == filter || name.startsWith(filter)
            FilterNameType.CONTAIN -> name.contains(filter)
            else -> true
        }
    }

    /** Scans until stopScan; with Bluetooth off the scan listeners get -1002. */
    fun startScan() {
        val adapter = adapter()
        // This check comes before the scanning check, so listeners hear of a disabled adapter even
        // while the flag says a scan runs.
        if (adapter == null || !adapter.isEnabled) {
            scanListeners.forEach { it.onScanFailed(-1002) }
            return
        }
        // A second start is ignored, with no second onScanStarted.
        if (scanning) return
        // Without this, earlier devices stay in the map and are reported again with new results.
        if (params.clearDeviceMapOnScanStart) found.clear()
        // With no scanner the method returns silently, leaving scanning false and telling no
        // listener.
        val scanner = adapter.bluetoothLeScanner ?: return
        scanning = true
        scanListeners.forEach { it.onScanStarted() }
        // The null filter list lets every advertisement through; matches decides instead.
        scanner.startScan(null, ScanSettings.Builder().setScanMode(params.scanMode).build(), scanCallback)
    }

    fun stopScan() {
        if (!scanning) return
        scanning = false
        adapter()?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    /** Stops scanning and forgets what it found. */
    fun release() {
        stopScan()
        found.clear()
    }

    fun connect(device: BluetoothDevice?) {
        // A null device fails with -1 at once and leaves the current link untouched.
        if (device == null) {
            gattListeners.forEach { it.onConnectFail(-1) }
            return
        }
        // The old link is closed first, so at most one BluetoothGatt is held, and disconnect
        // notifies no listener.
        disconnect()
        gattListeners.forEach { it.onConnectStart() }
        // With autoConnect false the stack connects directly; with true it connects when the
        // device becomes available.
        gatt = device.connectGatt(Utils.getApp(), config.autoConnect, gattCallback)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Every state change is forwarded first, whatever its status.
            gattListeners.forEach { it.onConnectionStateChange(g, newState) }
            // A connected state with a failed status matches neither branch, so neither success
            // nor failure is reported.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true
                gattListeners.forEach { it.onConnectSuccess(g, status) }
                // When the MTU request can't be sent, discovery starts at once instead of waiting
                // for onMtuChanged.
                if (!g.requestMtu(params.MTU)) g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The flag is read before it is cleared. A link that had connected reports
                // onDisconnected; one that never did reports onConnectFail with the status.
                val wasConnected = connected
                connected = false
                writeChar = null
                if (wasConnected) gattListeners.forEach { it.onDisconnected() } else gattListeners.forEach { it.onConnectFail(status) }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            gattListeners.forEach { it.onMtuChanged(mtu) }
            // Discovery starts whatever the MTU status was.
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            gattListeners.forEach { it.onServicesDiscovered() }
            // Without the config's service, nothing is set up and writeChar stays null.
            val service = g.getService(params.UUID_SERVICE) ?: return
            val notify = service.getCharacteristic(params.UUID_NOTIFICATION_CHARACTERISTIC)
            if (notify != null) {
                // Notifications need both this local flag and the CCCD write below.
                g.setCharacteristicNotification(notify, true)
                notify.getDescriptor(CCCD)?.let {
                    it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(it)
                }
            }
            // The write characteristic is looked up even without a notify one; without it,
            // isConnected stays false.
            val write = service.getCharacteristic(params.UUID_WRITE_CHARACTERISTIC) ?: return
            // It is stored before listeners are told, so a listener can call write from
            // onWriteCharacteristicReady.
            writeChar = write
            gattListeners.forEach { it.onWriteCharacteristicReady(write) }
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            gattListeners.forEach { it.onCharacteristicRead(c) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // The success flag is true only for GATT_SUCCESS.
            gattListeners.forEach { it.onDataWritten(c.value, status == BluetoothGatt.GATT_SUCCESS) }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            gattListeners.forEach { it.onCharacteristicChanged(c.value, true, c) }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) {
            gattListeners.forEach { it.onRssiRead(rssi, status) }
        }
    }

    /** Writes data to the box; false when no link is ready. */
    fun write(data: ByteArray): Boolean {
        // This returns false until service discovery has stored the write characteristic.
        val g = gatt ?: return false
        val c = writeChar ?: return false
        c.value = data
        // The result only says whether the stack took the request; the outcome arrives later
        // through onDataWritten.
        return g.writeCharacteristic(c)
    }

    fun writeData(data: ByteArray): Boolean = write(data)

    fun disconnect() {
        val g = gatt ?: return
        // State is cleared before the stack calls, so isConnected and write fail at once.
        gatt = null
        writeChar = null
        connected = false
        g.disconnect()
        g.close()
    }

    fun close() = disconnect()
}
