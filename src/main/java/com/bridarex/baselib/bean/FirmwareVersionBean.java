/*
 * Carries a string data payload and an int is_success value through plain getters and setters,
 * with no null handling or validation.
 */
package com.bridarex.baselib.bean;

public class FirmwareVersionBean {

    private String data;
    private int is_success;

    public String getData() {
        return data;
    }

    public int getIs_success() {
        return is_success;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setIs_success(int is_success) {
        this.is_success = is_success;
    }


}
