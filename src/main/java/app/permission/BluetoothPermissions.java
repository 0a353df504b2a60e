package app.permission;

import android.Manifest;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

/**
 * The permissions a Bluetooth scan needs: the scan and connect set from Android 12 on, the legacy
 * set with fine location before (the same sets BluetoothHelper checks).
 */
public class BluetoothPermissions {

    public static List<String> getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return Arrays.asList(Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        return Arrays.asList(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
