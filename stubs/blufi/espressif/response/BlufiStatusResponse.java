/*
 * Stand-in for the Espressif BluFi library's device status answer.
 */
package blufi.espressif.response;

public class BlufiStatusResponse {
    private int opMode;
    private int staConnectionStatus;
    private String staSSID;


    public String generateValidInfo() {
        return "OpMode: " + opMode + "\nStation connect Wi-Fi: " + (staConnectionStatus == 0 ? "yes" : "no")
                + (staSSID != null ? "\nStation Wi-Fi ssid: " + staSSID : "");
    }
}
