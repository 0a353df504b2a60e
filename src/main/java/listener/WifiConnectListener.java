package listener;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * Told by WifiBroadcastReceiver what the phone's Wi-Fi reports: the networks of a finished scan
 * (isLast on the scanner's last round) and the connection after each network change.
 */
public interface WifiConnectListener {
    default void onScanResults(List<ScanResult> results, boolean isLast) {
        onScanResult(results, isLast);
    }

    default void onConnectionChanged(WifiInfo wifiInfo) {
        onWifiConnected(wifiInfo);
    }

    /** The same two reports under the names that wifi.WifiConnectHelper's users override. */
    default void onScanResult(List<ScanResult> results, boolean isLast) {
    }

    default void onWifiConnected(WifiInfo wifiInfo) {
    }

    /** The phone refused to start a scan (WifiConnectHelper). */
    default void onScanFailed() {
    }
}
