package wifi

import android.content.Context
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.bridarex.wifi.broadcast.WifiBroadcastReceiver
import listener.WifiConnectListener
import scanner.WifiScanner

/**
 * Finds and joins a device's Wi-Fi hotspot: each retry starts a scan of the phone's Wi-Fi, whose
 * results (and every change of the phone's connection) WifiBroadcastReceiver hands to the
 * listener; connect joins the network the listener picked.
 */
class WifiConnectHelper(context: Context, private val listener: WifiConnectListener) : WifiScanner {
    private val appContext: Context = context.applicationContext
    private val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val receiver = WifiBroadcastReceiver(this, listener)
    private var registered = false
    private var scanIndex = 0
    private var targetSsid: String? = null

    init {
        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        appContext.registerReceiver(receiver, filter)
        registered = true
    }

    override fun getScanResults(context: Context): List<ScanResult> = wifiManager.scanResults ?: emptyList()

    override fun getCurrentIndex(): Int = scanIndex

    /** Scans again; the receiver calls the round maxIndex the last. */
    fun retry() {
        scanIndex++
        @Suppress("DEPRECATION")
        if (!wifiManager.startScan()) listener.onScanFailed()
    }

    /** Joins the network ssid of the scan (password pwd; an open network when it has none). */
    @Suppress("DEPRECATION")
    fun connect(scanResults: List<ScanResult?>?, ssid: String, pwd: String?, hidden: Boolean) {
        val result = scanResults?.firstOrNull { it?.SSID == ssid }
        targetSsid = ssid
        WifiStateUtil.setConnecting(true)
        val config = WifiConfiguration()
        config.SSID = "\"" + ssid + "\""
        config.hiddenSSID = hidden
        if (pwd.isNullOrEmpty() || result?.capabilities?.contains("PSK") == false) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else {
            config.preSharedKey = "\"" + pwd + "\""
        }
        val networkId = wifiManager.addNetwork(config)
        if (networkId < 0 || !wifiManager.enableNetwork(networkId, true)) {
            WifiStateUtil.setConnecting(false)
        }
    }

    /** Whether the phone is now on the network that connect joined. */
    fun isTargetWifi(info: WifiInfo?): Boolean {
        val joined = info?.ssid?.replace("\"", "") ?: return false
        val target = targetSsid ?: return false
        if (joined == target) WifiStateUtil.setConnecting(false)
        return joined == target
    }

    /** The page is out of sight: a join still under way no longer holds back the next one. */
    fun stop() {
        WifiStateUtil.setConnecting(false)
    }

    fun release() {
        stop()
        if (registered) {
            appContext.unregisterReceiver(receiver)
            registered = false
        }
        WifiStateUtil.setConnecting(false)
    }
}
