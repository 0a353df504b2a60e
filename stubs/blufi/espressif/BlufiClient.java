/*
 * Stand-in for the Espressif BluFi library's client: a GATT
 * link to the device over Android's Bluetooth API. It finds the BluFi service (FFFF) with its write
 * (FF01) and notify (FF02) characteristics, sends custom data as one plain write and hands the
 * device's notifications back as custom data; the library's frame encryption is left out.
 */
package blufi.espressif;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.UUID;

@SuppressLint("MissingPermission")
public class BlufiClient {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private BluetoothGattCallback userGattCallback;
    private BlufiCallback callback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeChar;
    /**
     * This stub stores the limit but never reads it, whereas the Espressif library splits each
     * post into packets no longer than it.
     */
    private int packageLengthLimit = -1;
    private byte[] pendingPost;

    public BlufiClient(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        userGattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        this.callback = callback;
    }

    public void setPostPackageLengthLimit(int limit) {
        packageLengthLimit = limit;
    }

    public void connect() {
        gatt = device.connectGatt(context, false, new GattCallback());
    }

    /** Sends the app's own data (Wi-Fi settings, names) to the device. */
    public void postCustomData(byte[] data) {
        if (gatt == null || writeChar == null) {
            if (callback != null) callback.onPostCustomDataResult(this, -1, data);
            return;
        }
        pendingPost = data;
        writeChar.setValue(data);
        if (!gatt.writeCharacteristic(writeChar)) {
            pendingPost = null;
            if (callback != null) callback.onPostCustomDataResult(this, -1, data);
        }
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        writeChar = null;
        callback = null;
        userGattCallback = null;
    }

    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (userGattCallback != null) userGattCallback.onConnectionStateChange(g, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (userGattCallback != null) userGattCallback.onServicesDiscovered(g, status);
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (service == null) {
                if (callback != null) callback.onError(BlufiClient.this, -1);
                return;
            }
            writeChar = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notifyChar = service.getCharacteristic(NOTIFY_UUID);
            if (notifyChar != null) {
                g.setCharacteristicNotification(notifyChar, true);
                BluetoothGattDescriptor config = notifyChar.getDescriptor(CONFIG_UUID);
                if (config != null) {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(config);
                }
            }
            if (callback != null) callback.onGattPrepared(BlufiClient.this, g, service, writeChar, notifyChar);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (userGattCallback != null) userGattCallback.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (userGattCallback != null) userGattCallback.onCharacteristicWrite(g, c, status);
            byte[] data = pendingPost;
            pendingPost = null;
            if (data != null && callback != null) {
                callback.onPostCustomDataResult(BlufiClient.this, status == BluetoothGatt.GATT_SUCCESS ? 0 : status, data);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (userGattCallback != null) userGattCallback.onCharacteristicChanged(g, c);
            if (callback != null && NOTIFY_UUID.equals(c.getUuid())) {
                callback.onReceiveCustomData(BlufiClient.this, 0, c.getValue());
            }
        }
    }
}
