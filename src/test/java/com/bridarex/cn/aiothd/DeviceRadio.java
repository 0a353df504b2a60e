/*
 * Puts a PairingDevice on the phone's simulated Bluetooth air. pairingButtonPressed names the
 * remote BluetoothDevice, hooks its GATT connections, and starts a main-looper task that gives
 * every registered LE scan callback one result per second while the device advertises. When the
 * phone connects, link either hands the GATT to the device's bound frame, or adds the device's
 * service and wraps the phone's callback. That wrapper passes each phone write on the written
 * characteristic to the device, and the device's notifications back to the phone. Notifications
 * start only after the phone writes a descriptor of the notified characteristic, and the wrapper
 * then reports the connection on the main looper.
 */
package com.bridarex.cn.aiothd;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import pairing.PairingDevice;

/**
 * The air between the phone under Robolectric and a stand-in device (stubs/pairing) in pairing
 * mode: while the device advertises, each scan the phone runs hears it once a second; a GATT link
 * the phone opens to it is accepted, finds its service, hands the phone's writes to it and its
 * notifications, once the phone asked for them, to the phone.
 */
public final class DeviceRadio {

    private DeviceRadio() {
    }

    /** The phone's Bluetooth adapter, switched on. */
    public static BluetoothAdapter adapter() {
        // Each call fetches the adapter afresh and switches it on again, so callers need not keep
        // it.
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** Puts the device, its pairing button pressed, on the air. */
    public static void pairingButtonPressed(PairingDevice device) {
        device.pressPairingButton();
        BluetoothAdapter adapter = adapter();
        BluetoothDevice radio = adapter.getRemoteDevice(device.address);
        shadowOf(radio).setName(device.bluetoothName());
        // The interceptor runs when the phone opens a GATT connection to this address; that is the
        // only place the device's side of a link is set up.
        shadowOf(radio).setGattConnectionInterceptor(gatt -> link(device, gatt));
        Handler main = new Handler(Looper.getMainLooper());
        // The task reposts itself every 1000 ms and ends on the first run that finds the device no
        // longer advertising, so each button press starts at most one new loop.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!device.advertising()) {
                    return;
                }
                // Its advertisement carries its name (some scans read only that).
                byte[] name = device.bluetoothName().getBytes(StandardCharsets.UTF_8);
                // A record is length, type, then data, with the length counting the type byte plus
                // the name: a 6-byte name gives an 8-byte array whose first byte is 7.
                byte[] advertised = new byte[name.length + 2];
                advertised[0] = (byte) (name.length + 1);
                advertised[1] = 0x09;
                System.arraycopy(name, 0, advertised, 2, name.length);
                // The signal strength is a fixed -50, and the timestamp is the current elapsed
                // time, so each result looks freshly heard.
                ScanResult heard = new ScanResult(radio, ScanRecord.parseFromBytes(advertised), -50, SystemClock.elapsedRealtimeNanos());
                // The callbacks are copied first, so one that stops its scan while being told does
                // not change the list under iteration.
                for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard);
                }
                main.postDelayed(this, 1000);
            }
        });
    }

    /** A link the phone opens: the device accepts it a moment later. */
    private static void link(PairingDevice device, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // With a bound frame, the frame wraps the phone's callback, and no connection is announced
        // here; that is left to the frame's attach.
        if (device.frame() != null) { // a bound frame answers the app's commands itself
            shadow.addDiscoverableService(device.frame().service());
            shadow.setGattCallback(device.frame().attach(gatt, shadow.getGattCallback()));
            return;
        }
        BluetoothGattService service = device.gattService();
        shadow.addDiscoverableService(service);
        // The phone's callback is kept before being replaced; each wrapper method below does the
        // device's part first, then forwards to it.
        BluetoothGattCallback phone = shadow.getGattCallback();
        Handler main = new Handler(Looper.getMainLooper());
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // The device learns of the unlink before the phone hears of the disconnection.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    device.unlinked();
                }
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                phone.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                // Writing a descriptor of the notified characteristic links the device. From then
                // on, each value it sends is posted to the main looper and delivered only while
                // the link is still connected. The value is stored on the characteristic first, so
                // a reader of getValue sees the same bytes.
                if (descriptor.getCharacteristic().getUuid().equals(device.notified())) {
                    BluetoothGattCharacteristic notify = descriptor.getCharacteristic();
                    device.linked(value -> main.post(() -> {
                        if (shadow.isConnected()) {
                            notify.setValue(value);
                            phone.onCharacteristicChanged(g, notify, value);
                        }
                    }));
                }
                phone.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // The device receives the written bytes before the phone's write callback runs.
                if (characteristic.getUuid().equals(device.written())) {
                    device.written(characteristic.getValue());
                }
                phone.onCharacteristicWrite(g, characteristic, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                phone.onCharacteristicRead(g, characteristic, value, status);
            }
        });
        // Posting the announcement lets the phone's connect call return before
        // onConnectionStateChange arrives.
        main.post(() -> shadow.notifyConnection(device.address));
    }
}
