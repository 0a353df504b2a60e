/*
 * Collects scan and link settings for BleConnectionManager. Each setter changes a flag or the
 * shared params and returns this builder, so calls chain. params is one object changed in place,
 * and the manager reads it at each use. So values set after setScanConfig still take effect.
 */
package bleconfig

import com.bridarex.bluetooth.ble.BleParams
import com.bridarex.bluetooth.ble.FilterNameType
import java.util.UUID

/** Builds the BleParams of a scan and the links made from it (BleConnectionManager.setScanConfig). */
class BleScanConfigBuilder {
    val params = BleParams()
    var autoConnect = false
        private set
    var autoReconnect = false
        private set
    var filterRepeat = false
        private set
    var keepScanning = false
        private set

    fun setAutoConnect(value: Boolean) = apply { autoConnect = value }
    fun setAutoReconnect(value: Boolean) = apply { autoReconnect = value }
    fun setFilterRepeat(value: Boolean) = apply { filterRepeat = value }
    fun setKeepScanning(value: Boolean) = apply { keepScanning = value }
    fun setMtu(mtu: Int) = apply { params.MTU = mtu }
    fun setShowLog(value: Boolean) = apply { params.logBleEnable = value }
    fun setFilterNames(name: String) = apply { params.filterName = name }
    fun setFilterNameType(type: FilterNameType) = apply { params.filterNameType = type }

    /** The GATT service, then its write and its notify characteristic. */
    fun setUuids(service: String, write: String, notify: String) = apply {
        params.UUID_SERVICE = UUID.fromString(service)
        // If the write or notify string is malformed, UUID.fromString throws, and the UUIDs set
        // before it stay changed.
        params.UUID_WRITE_CHARACTERISTIC = UUID.fromString(write)
        params.UUID_NOTIFICATION_CHARACTERISTIC = UUID.fromString(notify)
    }
}
