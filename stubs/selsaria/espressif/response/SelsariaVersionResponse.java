/*
 * Stand-in for the Espressif BluFi library's version answer (the app names the library "selsaria").
 */
package selsaria.espressif.response;

public class SelsariaVersionResponse {
    private final int[] version = {0, 0};


    public String getVersionString() {
        return version[0] + "." + version[1];
    }
}
