package listener;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * Told by WifiBroadcastReceiver what the phone's Wi-Fi reports: the networks of a finished scan
 * (isLast on the scanner's last round) and the connection after each network change.
 */
public interface WifiConnectListener {
    void onScanResults(List<ScanResult> results, boolean isLast);

    void onConnectionChanged(WifiInfo wifiInfo);
}
