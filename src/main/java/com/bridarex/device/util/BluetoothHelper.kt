/*
 * Drives one Bluetooth LE peripheral from scanning through notifications, chunked writes and
 * periodic reads, reporting every outcome to a single listener. A scan matches advertised names
 * against a filter and hands the result to the caller, who passes its device to connect. The GATT
 * callback then chains connection, service discovery and an MTU request, and once both of those
 * succeed it sets up notifications and writes. Callbacks share mutable fields such as lastStatus,
 * discoveryStatus and the cached characteristics. Most listener calls are posted through the
 * lifecycle scope set in configure, so they are dropped when configure has not run, and
 * attachActivity must precede scanning because only it sets the adapter.
 */
package com.bridarex.device.util

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Bluetooth LE helper for scanning and GATT operations.
 *
 * Features:
 * - BLE scan with device name matching
 * - GATT connection with notification + write support
 * - Chunked write support (configurable)
 * - Periodic read job
 * - Cleanup on disconnect
 */
@SuppressLint("MissingPermission")
class BluetoothHelper {

    // ── BLE state ────────────────────────────────────────────
    internal var gatt: BluetoothGatt? = null
    /**
     * Cached by enableWrite after discovery; writeData returns without sending while it is null.
     */
    internal var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Set by enableNotifications and also used by the read job, so periodic reads target the
     * notify characteristic.
     */
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    // ── Config ────────────────────────────────────────────────
    private var autoConnect = false
    /**
     * Requested from the peer after services are discovered; setup continues in onMtuChanged only
     * when that request succeeds.
     */
    private var mtu = 512
    /**
     * Maximum bytes per write in writeData; larger payloads are sliced into pieces of this size.
     */
    internal var chunkSize = 20
    /**
     * Milliseconds the read job waits between reads.
     */
    private var readInterval = 500L
    /**
     * When false, the first matching scan result stops the scan.
     */
    private var keepScanning = false

    // ── Device filter ────────────────────────────────────────
    private var deviceNameFilter = ""
    /**
     * Set from isExact in setDeviceFilter; selects which branch of scanResult reports a match.
     */
    private var useNameFilter = true

    // ── State ────────────────────────────────────────────────
    // GATT status reported by the most recent callback
    internal var lastStatus = 0
    // Status of service discovery; -1 until services have been discovered
    private var discoveryStatus = -1
    /**
     * Non-null only while a scan is registered; stopScan uses it to stop the scan and then clears
     * it.
     */
    private var scanCallback: ScanCallback? = null

    // ── Context ──────────────────────────────────────────────
    private lateinit var activity: AppCompatActivity
    /**
     * Assigned only in attachActivity, so scanning before that call throws on access.
     */
    private lateinit var adapter: BluetoothAdapter

    // ── Coroutine scope ──────────────────────────────────────
    private var scope: LifecycleCoroutineScope? = null
    /**
     * Repeating read loop started after a successful write; it is replaced on each start and
     * cancelled by disconnect.
     */
    private var readJob: Job? = null
    /**
     * Coroutine that sends the current payload; it is cancelled before each new writeData launch
     * and on disconnect.
     */
    private var writeJob: Job? = null
    // Completed by onCharacteristicWrite with the status of the piece currently being written
    private var writeAck: CompletableDeferred<Int>? = null

    // ── Listener ─────────────────────────────────────────────
    internal var listener: BluetoothListener? = null

    /**
     * The UUIDs live in the companion, so configure changes them for every instance, not just the
     * one it is called on.
     */
    companion object {
        // ── UUIDs ────────────────────────────────────────────────
        private var serviceUuid: UUID = parseShortUuid("8356")
        private var writeCharUuid: UUID = parseShortUuid("9535")
        private var notifyCharUuid: UUID = parseShortUuid("f432")
        /**
         * Descriptor that enableNotifications writes to switch notifications on at the peer.
         */
        private val clientConfigUuid: UUID = parseShortUuid("2902")

        // Expands a 16-bit UUID into the Bluetooth base UUID
        private fun parseShortUuid(uuid: String) =
            UUID.fromString("0000$uuid-0000-1000-8000-00805f9b34fb")

        /**
         * Lazily created shared instance; lazy's default mode synchronizes the first creation
         * across threads.
         */
        val instance by lazy { BluetoothHelper() }

        /** The shared instance, as its callers name it (a JVM name apart from instance's getter). */
        @JvmName("sharedInstance")
        fun getInstance() = instance
    }

    // ── Listener interface ───────────────────────────────────
    interface BluetoothListener {
        /**
         * Posted on the main thread when a scan result passes the name filter.
         */
        fun onDeviceFound(device: ScanResult)
        /**
         * Receives notification payloads and successful read values.
         */
        fun onDataReceived(data: ByteArray)
        /**
         * Gets platform scan failure codes, plus -2002 when location services are off below
         * Android 12 and -1002 when the adapter is disabled.
         */
        fun onError(errorCode: Int)
        /**
         * Signals that the write characteristic was found, so writeData can now send.
         */
        fun onWriteReady()
        /**
         * True only when a connection is established; false for a disconnection and for any failed
         * GATT step.
         */
        fun onEnableResult(success: Boolean)
    }

    // ── Gatt callback ────────────────────────────────────────
    private val callback = object : BluetoothGattCallback() {

        override fun onDescriptorRead(
            gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray
        ) {
            super.onDescriptorRead(gatt, descriptor, status, value)
            // Every callback records its status here so the read loop can stop on the first
            // failure.
            lastStatus = status
            if (status != BluetoothGatt.GATT_SUCCESS) {
                scope?.launch(Dispatchers.Main) {
                    listener?.onEnableResult(false)
                }
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int
        ) {
            lastStatus = status
            if (status == BluetoothGatt.GATT_SUCCESS) {
                scope?.launch(Dispatchers.Main) {
                    listener?.onDataReceived(value)
                }
            } else {
                scope?.launch(Dispatchers.Main) {
                    listener?.onEnableResult(false)
                }
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray
        ) {
            scope?.launch(Dispatchers.Main) {
                listener?.onDataReceived(value)
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt,
                                            characteristic: BluetoothGattCharacteristic, status: Int) {
            lastStatus = status
            writeAck?.complete(status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Each successful write restarts periodic polling from scratch.
                startReadJob(gatt)
            } else {
                scope?.launch(Dispatchers.Main) {
                    listener?.onEnableResult(false)
                }
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            lastStatus = status
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    scope?.launch(Dispatchers.Main) {
                        listener?.onEnableResult(true)
                    }
                    // Discovery is the next step, and its callback requests the MTU.
                    gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    scope?.launch(Dispatchers.Main) {
                        listener?.onEnableResult(false)
                    }
                    // disconnect only calls gatt.disconnect() and clears the field, so the client
                    // is released here when the disconnected state arrives.
                    gatt.close()
                }
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            lastStatus = status
            super.onDescriptorWrite(gatt, descriptor, status)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                scope?.launch(Dispatchers.Main) {
                    listener?.onEnableResult(false)
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtuSize: Int, status: Int) {
            lastStatus = status
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Setup continues only if discovery succeeded for this connection; connect resets
                // discoveryStatus to -1 so that a success from an earlier connection is not
                // reused.
                if (discoveryStatus == BluetoothGatt.GATT_SUCCESS) {
                    scope?.launch(Dispatchers.Main) {
                        // Both run on the main thread; enableWrite then posts onWriteReady, or
                        // calls onEnableResult(false) directly if the characteristic is missing.
                        enableNotifications(gatt)
                        enableWrite(gatt)
                    }
                }
            } else {
                scope?.launch(Dispatchers.Main) {
                    listener?.onEnableResult(false)
                }
            }
        }

        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            super.onPhyRead(gatt, txPhy, rxPhy, status)
            lastStatus = status
            if (status != BluetoothGatt.GATT_SUCCESS) {
                scope?.launch(Dispatchers.Main) {
                    listener?.onEnableResult(false)
                }
            }
        }

        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status)
            lastStatus = status
            if (status != BluetoothGatt.GATT_SUCCESS) {
                scope?.launch(Dispatchers.Main) {
                    listener?.onEnableResult(false)
                }
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)
            lastStatus = status
            if (status != BluetoothGatt.GATT_SUCCESS) {
                scope?.launch(Dispatchers.Main) {
                    listener?.onEnableResult(false)
                }
            }
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
            lastStatus = status
            super.onReliableWriteCompleted(gatt, status)
            if (status != BluetoothGatt.GATT_SUCCESS) {
                scope?.launch(Dispatchers.Main) {
                    listener?.onEnableResult(false)
                }
            }
        }

        override fun onServiceChanged(gatt: BluetoothGatt) {
            super.onServiceChanged(gatt)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Saved so that onMtuChanged can tell whether discovery has completed.
            discoveryStatus = status
            lastStatus = status
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The MTU result arrives in onMtuChanged, which carries on to notification and
                // write setup.
                gatt.requestMtu(mtu)
            } else {
                scope?.launch(Dispatchers.Main) {
                    listener?.onEnableResult(false)
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            scope?.launch(Dispatchers.Main) {
                listener?.onDataReceived(characteristic.value)
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            lastStatus = status
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // On Android 13 and later, the overload that receives the value delivers the data,
                // so this one forwards only on older releases to avoid reporting a read twice.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                    scope?.launch(Dispatchers.Main) {
                        listener?.onDataReceived(characteristic.value)
                    }
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            super.onDescriptorRead(gatt, descriptor, status)
            lastStatus = status
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Unlike the other callbacks, this one calls the listener directly on the
                // callback's thread.
                listener?.onEnableResult(false)
            }
        }
    }

    // ── Setup ────────────────────────────────────────────────

    fun attachActivity(activity: AppCompatActivity): BluetoothHelper {
        // Also sets the adapter, which configure does not set; startScan and stopScan need it.
        this.activity = activity
        val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = bluetoothManager.adapter
        return this
    }

    fun setDeviceFilter(name: String, isExact: Boolean): BluetoothHelper {
        this.useNameFilter = isExact
        this.deviceNameFilter = name
        return this
    }

    fun setListener(listener: BluetoothListener): BluetoothHelper {
        this.listener = listener
        return this
    }

    // ── Scan ─────────────────────────────────────────────────

    fun startScan() {
        // Below Android 12 scanning also needs location services enabled, so the scan is refused
        // with -2002 when they are off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (!LocationManagerCompat.isLocationEnabled(lm)) {
                scope?.launch(Dispatchers.Main) {
                    listener?.onError(-2002)
                }
                return
            }
        }
        if (!adapter.isEnabled) {
            scope?.launch(Dispatchers.Main) {
                listener?.onError(-1002)
            }
            return
        }
        // Stops any earlier scan so that only one callback is registered at a time.
        stopScan()
        scanCallback = object : ScanCallback() {
            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                super.onBatchScanResults(results)
                results?.forEach { scanResult(it) }
            }

            override fun onScanFailed(errorCode: Int) {
                scope?.launch(Dispatchers.Main) {
                    listener?.onError(errorCode)
                }
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                scanResult(result)
            }
        }
        // When the adapter gives no scanner, the start call is skipped.
        adapter.bluetoothLeScanner?.startScan(scanCallback)
    }

    private fun scanResult(result: ScanResult) {
        // Prefers the advertised name, then the device's cached name; results with neither are
        // ignored.
        val name = result.scanRecord?.deviceName ?: result.device.name ?: return
        // With the filter "Pump", the name "Pump" takes this branch when useNameFilter is set,
        // while "Pump-2" matches only through the contains check below, when it is not set. Both
        // branches stop scanning unless
        // keepScanning is set, then post onDeviceFound.
        if (useNameFilter && name == deviceNameFilter) {
            if (!keepScanning) stopScan()
            scope?.launch(Dispatchers.Main) {
                listener?.onDeviceFound(result)
            }
        } else if (!useNameFilter && name.contains(deviceNameFilter)) {
            if (!keepScanning) stopScan()
            scope?.launch(Dispatchers.Main) {
                listener?.onDeviceFound(result)
            }
        }
    }

    fun stopScan() {
        scanCallback?.let {
            adapter.bluetoothLeScanner?.stopScan(it)
            scanCallback = null
        }
    }

    // ── Connect ──────────────────────────────────────────────

    fun connect(device: BluetoothDevice) {
        // Cleared so that onMtuChanged waits for this connection's own discovery.
        discoveryStatus = -1
        stopScan()
        // autoConnect comes from configure and the LE transport is forced; the returned client is
        // kept for writes and disconnect.
        gatt?.close()
        gatt = device.connectGatt(activity, autoConnect,
            callback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        // Cancels polling and any pending write before dropping the client; the callback closes
        // the client on the disconnected state.
        readJob?.cancel()
        readJob = null
        writeJob?.cancel()
        writeJob = null
        gatt?.disconnect()
        gatt = null
    }

    // ── Write ────────────────────────────────────────────────

    fun writeData(data: ByteArray) {
        // Does nothing until enableWrite has found the characteristic and a connection exists.
        val characteristic = writeCharacteristic ?: return
        val currentGatt = gatt ?: return
        var offset = 0
        val len = data.size
        writeJob?.cancel()
        writeJob = scope?.launch {
            // With chunkSize 20 and 45 bytes, the loop writes bytes 0-20 and 20-40, stops at
            // offset 40 because 60 is not below 45, and the tail then writes 40-45. With exactly
            // 40 bytes, the loop writes once and the tail sends 20-40.
            if (len > chunkSize) {
                // Send full chunks first, then whatever is left
                while (offset + chunkSize < len) {
                    // Each chunk waits for onCharacteristicWrite before the next one is issued.
                    if (!writeChunk(currentGatt, characteristic,
                            data.copyOfRange(offset, offset + chunkSize))) return@launch
                    offset += chunkSize
                }
                if (offset < len) {
                    writeChunk(currentGatt, characteristic,
                        data.copyOfRange(offset, len))
                }
            } else {
                writeChunk(currentGatt, characteristic, data)
            }
        }
    }

    // ── Internal helpers ─────────────────────────────────────

    internal fun enableNotifications(gatt: BluetoothGatt) {
        // Returns quietly if the service or notify characteristic is absent; enableWrite is what
        // reports a missing service.
        val service = gatt.getService(serviceUuid) ?: return
        val char = service.getCharacteristic(notifyCharUuid) ?: return
        notifyCharacteristic = char
        // Enables local delivery; the descriptor write below asks the peer to start sending.
        gatt.setCharacteristicNotification(char, true)
        char.getDescriptor(clientConfigUuid)?.let { descriptor ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(descriptor)
            }
        }
    }

    internal fun enableWrite(gatt: BluetoothGatt) {
        val service = gatt.getService(serviceUuid)
        val char = service?.getCharacteristic(writeCharUuid)
        writeCharacteristic = char
        // A missing service or characteristic is reported here, and assigning null also clears a
        // characteristic cached from an earlier connection.
        if (char == null) {
            listener?.onEnableResult(false)
        } else {
            scope?.launch(Dispatchers.Main) {
                listener?.onWriteReady()
            }
        }
    }

    // Sends one piece and suspends until its write callback arrives; false if it was not accepted
    // or did not succeed.
    private suspend fun writeChunk(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, chunk: ByteArray
    ): Boolean {
        val ack = CompletableDeferred<Int>()
        writeAck = ack
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, chunk, characteristic.writeType) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = chunk
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }
        return started && ack.await() == BluetoothGatt.GATT_SUCCESS
    }

    private fun startReadJob(gatt: BluetoothGatt) {
        readJob?.cancel()
        readJob = scope?.launch {
            // Loops until the job is cancelled or any callback records a non-success status in
            // lastStatus.
            while (isActive) {
                ensureActive()
                if (lastStatus != BluetoothGatt.GATT_SUCCESS) break
                // Each read result arrives in onCharacteristicRead and reaches the listener as
                // data.
                notifyCharacteristic?.let { gatt.readCharacteristic(it) }
                delay(readInterval.toDuration(DurationUnit.MILLISECONDS))
            }
        }
    }

    fun hasBluetoothPermissions(): Boolean {
        // Every listed permission must be granted. Android 12 and later check the newer scan and
        // connect set, and older releases check the legacy set with fine location. Needs activity
        // to be set first.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_ADVERTISE)
        } else {
            arrayOf(Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return permissions.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Readies the helper to scan for a screen: with filterDevices the first device whose name
     * matches the filter ends the scan; without it every named device is reported until the scan
     * is stopped.
     */
    fun scanDevices(activity: AppCompatActivity, filterDevices: Boolean): BluetoothHelper {
        if (!filterDevices) {
            deviceNameFilter = ""
            useNameFilter = false
        }
        return configure(activity, keepScanning = !filterDevices)
    }

    // ── Configure ────────────────────────────────────────────

    fun configure(
        activity: AppCompatActivity,
        maxMtu: Int = 512,
        chunkSize: Int = 20,
        readInterval: Long = 500L,
        autoConnect: Boolean = false,
        keepScanning: Boolean = false
    ): BluetoothHelper {
        // Rewrites the companion UUIDs, which are shared by all instances, from these short forms.
        val (sUuid, wUuid, nUuid) = Triple("8356", "9535", "f432")
        serviceUuid = parseShortUuid(sUuid)
        writeCharUuid = parseShortUuid(wUuid)
        notifyCharUuid = parseShortUuid(nUuid)
        this.mtu = maxMtu
        this.chunkSize = chunkSize
        this.autoConnect = autoConnect
        this.readInterval = readInterval
        this.keepScanning = keepScanning
        this.activity = activity
        // Listener dispatch and the write and read jobs all run in this scope, so they stop with
        // the activity's lifecycle and are skipped if configure never ran.
        this.scope = activity.lifecycleScope
        return this
    }
}
