package com.bridarex.baselib.bean;

public class PushDeviceBean {

    /**
     * data is an int here, while the device fields arrive in attach.
     */
    public int data;
    public DataBean attach;
    public int is_success;

    /**
     * Separate from com.bridarex.baselib.bean.DataBean despite having the same simple name.
     */
    public static class DataBean {

        public String deviceSecrect;
        public String p2pDeviceName;
        public String productId;
    }
}
