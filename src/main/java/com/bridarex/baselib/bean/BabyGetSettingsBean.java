/*
 * Standalone response holder with cloudTime and data strings and an is_success int. Unlike
 * BaseBean, it reads its flag from this single field, so an absent flag reads as 0.
 */
package com.bridarex.baselib.bean;

public class BabyGetSettingsBean {

    private String cloudTime;

    private int is_success;

    private String data;

    public String getCloudTime() {
        return cloudTime;
    }

    public String getData() {
        return data;
    }

    public int getIs_success() {
        return is_success;
    }

    public void setCloudTime(String cloudTime) {
        this.cloudTime = cloudTime;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setIs_success(int is_success) {
        this.is_success = is_success;
    }

}
