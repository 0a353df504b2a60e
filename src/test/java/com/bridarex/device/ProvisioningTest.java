/*
 * Tests two pairing screens with Robolectric shadows. The BLE test enables the shadow adapter and
 * opens BlueScanActivity. It sends two scan results to every scan callback the screen registered,
 * then checks that only the named device is listed and that it shows connecting after a tap. The
 * Wi-Fi test seeds scan results, opens the config page, picks a network from the dialog, and
 * checks the account field and the next button. The network helper builds each scan result with a
 * BSSID taken from the signal level and a frequency chosen by the name.
 */
package com.bridarex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.device.activity.BlueScanActivity;
import com.bridarex.device.activity.DeviceConfigWifiSupport5GActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The pairing steps on the phone, the BLE scan for the camera and the Wi-Fi network picker. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    @Test
    public void aCameraFoundOverBleIsListedAndTappedToConnect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        BlueScanActivity page = Robolectric.buildActivity(BlueScanActivity.class).setup().visible().get();
        BluetoothDevice camera = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(camera).setName("BABYCAM-4455");
        BluetoothDevice nameless = adapter.getRemoteDevice("00:11:22:33:44:66");
        // The radio reports both advertisers to the scan that the screen started.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // The nameless device is reported first, with RSSI -40 against -50, so a single listed
            // row showing the camera's name proves the nameless one was left out, not just pushed
            // down.
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(nameless, null, -40, 0));
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(camera, null, -50, 0));
        }
        // Idling the main looper runs any posted list updates before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = page.findViewById(R.id.wifiRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("BABYCAM-4455", ((TextView) row.itemView.findViewById(R.id.tv_wifi_name)).getText().toString());

        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is looked up again after the tap, since the adapter may have bound it to a new
        // holder.
        row = list.findViewHolderForAdapterPosition(0);
        assertEquals(page.getString(R.string.blue_wifi_connecting),
                ((TextView) row.itemView.findViewById(R.id.tv_wifi_detail)).getText().toString());
    }

    @Test
    public void aNetworkPickedFromTheScanFillsTheAccount() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Three results but only two distinct SSIDs, Home twice with different levels; the dialog
        // is expected to list two networks, so the repeated name shows once.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(
                network("Home", -70), network("Nursery-5G", -60), network("Home", -50))));

        Intent intent = new Intent(app, DeviceConfigWifiSupport5GActivity.class).putExtra("FLAG_AROUT", "BABYCAM");
        DeviceConfigWifiSupport5GActivity page = Robolectric.buildActivity(DeviceConfigWifiSupport5GActivity.class, intent)
                .setup().visible().get();
        page.findViewById(R.id.wifi_list_iv).performClick();

        Dialog picker = ShadowDialog.getLatestDialog();
        ListView networks = picker.findViewById(R.id.listView);
        assertEquals(2, networks.getAdapter().getCount());
        // The pick at position 1 must fill the account with Nursery-5G, which ties the dialog's
        // row order to the check below.
        shadowOf(networks).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        EditText account = page.findViewById(R.id.et_wifi_account);
        assertEquals("Nursery-5G", account.getText().toString());
        ((EditText) page.findViewById(R.id.et_wifi_pwd)).setText("secret123");
        // Clickability is checked only once both the account and the password hold text.
        assertTrue(page.findViewById(R.id.tv_next_step).isClickable());
    }

    private static android.net.wifi.ScanResult network(String ssid, int level) {
        android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
        result.SSID = ssid;
        // The absolute level ends the BSSID, so -70 gives 02:00:00:00:00:70 and -50 gives
        // 02:00:00:00:00:50, and the two Home entries differ by BSSID.
        result.BSSID = "02:00:00:00:00:" + Math.abs(level);
        result.level = level;
        // A name ending in 5G gets 5180 MHz, a 5 GHz channel, and any other name gets 2437 MHz in
        // the 2.4 GHz band.
        result.frequency = ssid.endsWith("5G") ? 5180 : 2437;
        return result;
    }
}
