package config;

/** Defaults of the BLE settings (BleParams). */
public final class BleDefaults {
    public static final String LOG_TAG = "BleLog";

    private BleDefaults() {
    }
}
