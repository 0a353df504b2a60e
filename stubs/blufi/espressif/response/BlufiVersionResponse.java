/*
 * Stand-in for the Espressif BluFi library's version answer.
 */
package blufi.espressif.response;

public class BlufiVersionResponse {
    private final int[] version = {0, 0};


    public String getVersionString() {
        return version[0] + "." + version[1];
    }
}
