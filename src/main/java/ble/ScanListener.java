package ble;

import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Callbacks for one BLE scan: when it starts, batches of results, or a failure code.
 */
public interface ScanListener {
    void onScanStarted();
    void onScanResults(List<ScanResult> results);
    void onScanFailed(int errorCode);
}
