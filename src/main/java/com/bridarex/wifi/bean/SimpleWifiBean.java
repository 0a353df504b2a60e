/*
 * Parcelable holder for four Wi-Fi strings: name, MAC address, signal level and capabilities. The
 * MAC getter returns an empty string in place of null. writeToParcel and the Parcel constructor
 * use the same field order, and CREATOR uses that constructor.
 */
package com.bridarex.wifi.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SimpleWifiBean implements Parcelable {
    public SimpleWifiBean() {
    }

    public String getCapabilities() {
        return this.capabilities;
    }

    public String getLevel() {
        return this.level;
    }

    /**
     * Null becomes "" on read, which covers both a new bean and a null read from a parcel.
     */
    public String getWifiMacAddr() {
        String str = this.wifiMacAddr;
        return str == null ? "" : str;
    }

    public String getWifiName() {
        return this.wifiName;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setWifiMacAddr(String wifiMacAddr) {
        // The setter never stores null; the Parcel constructor still can, which is why the getter
        // checks again.
        if (wifiMacAddr == null) {
            this.wifiMacAddr = "";
        } else {
            this.wifiMacAddr = wifiMacAddr;
        }
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    private String capabilities;
    private String level;
    private String wifiMacAddr;
    private String wifiName;

    /**
     * Returns 0 because no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is name, MAC, level, capabilities; the Parcel constructor must read in this same
     * order, or fields are swapped.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.wifiName);
        parcel.writeString(this.wifiMacAddr);
        parcel.writeString(this.level);
        parcel.writeString(this.capabilities);
    }

    public SimpleWifiBean(Parcel parcel) {
        // readString may return null, so any field can be null after unparcelling.
        this.wifiName = parcel.readString();
        this.wifiMacAddr = parcel.readString();
        this.level = parcel.readString();
        this.capabilities = parcel.readString();
    }

    public static final Creator<SimpleWifiBean> CREATOR = new Creator<SimpleWifiBean>() {
        public SimpleWifiBean createFromParcel(Parcel parcel) {
            return new SimpleWifiBean(parcel);
        }

        public SimpleWifiBean[] newArray(int size) {
            return new SimpleWifiBean[size];
        }
    };
}
