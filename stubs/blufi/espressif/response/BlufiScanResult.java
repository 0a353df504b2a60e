/*
 * Stand-in for the Espressif BluFi library's Wi-Fi scan entry.
 */
package blufi.espressif.response;

public class BlufiScanResult {
    private String ssid;
    private int rssi;


    @Override
    public String toString() {
        return "ssid: " + ssid + ", rssi: " + rssi;
    }
}
