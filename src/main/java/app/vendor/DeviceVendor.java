/*
 * Compares Build.MANUFACTURER case-insensitively with fixed vendor names to report which maker
 * built the device.
 */
package app.vendor;

import android.os.Build;

/**
 * 厂商判定工具。
 */
public class DeviceVendor {

    public static boolean isSamsung() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    public static boolean isXiaomi() {
        return Build.MANUFACTURER.equalsIgnoreCase("XIAOMI");
    }
}
