package ble;

import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Callbacks for one BLE scan: when it starts, batches of results, or a failure code. Each has a
 * default that does nothing or hands it on under the other name some pages give it.
 */
public interface ScanListener {
    default void onScanStarted() {}
    default void onScanResults(List<ScanResult> results) {
        onScanResult(results);
    }
    default void onScanFailed(int errorCode) {
        onScanFail(errorCode);
    }

    /** The scan stopped at its time limit. */
    default void onScanLimit() {}

    // The same events under the names other pages give them.
    default void onScanResult(List<ScanResult> results) {}
    default void onScanFail(int errorCode) {}
}
