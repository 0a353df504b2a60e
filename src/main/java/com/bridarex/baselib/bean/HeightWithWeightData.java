/*
 * Records one height and weight measurement for a baby as two floats, an int isAlert value and six
 * string ids and time values. Each string getter returns "" when its field is null, and each
 * string setter stores "" in place of null. The floats read 0.0 and isAlert reads 0 until set. The
 * class implements Serializable, and all of its fields are primitives or strings.
 */
package com.bridarex.baselib.bean;

import java.io.Serializable;

public class HeightWithWeightData implements Serializable {

    /**
     * Height and weight are floats, so a value such as 75.3 is held only to float precision;
     * widened to double, 75.3f becomes 75.30000305175781.
     */
    private float babyHeight;
    private String babyId;
    private float babyWeight;
    private String deviceId;
    private String hid;
    private int isAlert;
    private String time;
    private String uploadTime;
    private String wid;

    public float getBabyHeight() {
        return babyHeight;
    }

    public String getBabyId() {
        return babyId == null ? "" : babyId;
    }

    public float getBabyWeight() {
        return babyWeight;
    }

    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    public String getHid() {
        return hid == null ? "" : hid;
    }

    /**
     * isAlert is an int, not a boolean, so any integer can be stored; nothing in this class limits
     * it to 0 or 1.
     */
    public int getIsAlert() {
        return isAlert;
    }

    public String getTime() {
        return time == null ? "" : time;
    }

    public String getUploadTime() {
        return uploadTime == null ? "" : uploadTime;
    }

    public String getWid() {
        return wid == null ? "" : wid;
    }

    public void setBabyHeight(float babyHeight) {
        this.babyHeight = babyHeight;
    }

    public void setBabyId(String babyId) {
        if (babyId == null) {
            babyId = "";
        }
        this.babyId = babyId;
    }

    public void setBabyWeight(float babyWeight) {
        this.babyWeight = babyWeight;
    }

    public void setDeviceId(String deviceId) {
        if (deviceId == null) {
            deviceId = "";
        }
        this.deviceId = deviceId;
    }

    public void setHid(String hid) {
        if (hid == null) {
            hid = "";
        }
        this.hid = hid;
    }

    public void setIsAlert(int isAlert) {
        this.isAlert = isAlert;
    }

    public void setTime(String time) {
        if (time == null) {
            time = "";
        }
        this.time = time;
    }

    public void setUploadTime(String uploadTime) {
        if (uploadTime == null) {
            uploadTime = "";
        }
        this.uploadTime = uploadTime;
    }

    public void setWid(String wid) {
        if (wid == null) {
            wid = "";
        }
        this.wid = wid;
    }
}
