package scanner;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.util.List;

/**
 * The phone's Wi-Fi scan that WifiBroadcastReceiver reports on: the results of the last scan and
 * which round of scanning it is in.
 */
public interface WifiScanner {
    List<ScanResult> getScanResults(Context context);

    int getCurrentIndex();
}
