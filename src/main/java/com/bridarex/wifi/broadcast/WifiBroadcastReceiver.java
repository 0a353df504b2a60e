/*
 * Turns two Wi-Fi system broadcasts into listener calls. On scan-results it reads the scanner's
 * results and reports them with a flag set when the scanner's current index equals maxIndex. On a
 * network-state change it reads the current connection info and passes it on. A null scanner or
 * callback causes the matching report to be skipped.
 */
package com.bridarex.wifi.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import listener.WifiConnectListener;
import scanner.WifiScanner;

import java.util.List;

public class WifiBroadcastReceiver extends BroadcastReceiver {
    /**
     * Only an index of exactly 20 reports true; any other index, including one above 20, reports
     * false.
     */
    public final int maxIndex =  20;
    public WifiScanner scanner;
    public WifiConnectListener callback;

    public WifiBroadcastReceiver(WifiScanner scanner,
                                 WifiConnectListener connectCallback) {
        this.scanner = scanner;
        this.callback = connectCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            if (scanner != null) {
                // Results come from the scanner, not the intent, so the receiver depends on the
                // scanner's own state.
                List<ScanResult> results = scanner.getScanResults(context);
                new StringBuilder().append("2 :  WifiBroadcastReceiver#onReceive currentIndex = ")
                        .append(scanner.getCurrentIndex()).append(" results.size = ").append(results.size());
                if (callback != null) {
                    if (scanner.getCurrentIndex() == maxIndex)
                        callback.onScanResults(results, true);
                    else
                        callback.onScanResults(results, false);
                }
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // Connection info is read on every state change, even when no callback is set.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (callback != null) {
                callback.onConnectionChanged(wifiInfo);
            }
        }
    }
}
