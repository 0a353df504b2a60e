package device.connect

import android.bluetooth.le.ScanResult

/**
 * 连接设备的数据
 */
data class BluetoothConnectData(
    var scanResult: ScanResult? = null,
    var connectStatus: Int = 0
)
