/*
 * Stand-in for the Espressif BluFi library's Wi-Fi scan entry (the app names the library "selsaria").
 */
package selsaria.espressif.response;

public class SelsariaScanResult {
    private String ssid;
    private int rssi;


    @Override
    public String toString() {
        return "ssid: " + ssid + ", rssi: " + rssi;
    }
}
