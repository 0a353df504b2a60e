/*
 * Holds one device record for the current account: identifiers, connection names, sharing counts
 * and permission values, each kept in a private field behind a getter and a setter. Seven string
 * fields (bindTime, deviceId, deviceName, originalUid, tutkId, uId and userName) are turned from
 * null into an empty string both when set and when read. sceneName is turned into an empty string
 * only when set. The remaining strings pass null through unchanged, and unset int fields read as
 * 0. getSceneName is the only getter that transforms its value: it passes the stored name through
 * TitleTranslator before returning it.
 */
package com.bridarex.baselib.bean;

import com.bridarex.baselib.util.TitleTranslator;

import java.io.Serializable;

/**
 * Implementing Serializable lets an instance be written out with Java serialization; every field
 * is a String or an int, so nothing in the object graph blocks that.
 */
public class DataBean implements Serializable{

    private String bindTime;//绑定时间
    private String dateBirth;//宝贝生日
    private String deviceId;//机器人id
    private String deviceName;//机器人名称
    private String deviceSecrect;//设备秘钥
    private int deviceSort;
    private int deviceType;//设备类型
    private String nickname;//当前账号在该设备上得宝贝昵称
    private String originalUid;
    private String p2pDeviceName;//用于p2p连接使用的设备名
    private int permissionAudio;
    private String permissionControl;
    private String permissionPush;//推送开关
    private String permissionReview;
    private String permissionSpeak;
    private int permissionStatus;

    private String pushSwitch;
    private String sceneName;//房间名
    private String settings;
    private int shareCount;
    private String shareName;
    private int shareStatus;
    private String tutkId;//用于p2p连接使用
    private String uId;//当前usr账号自己的uid
    private String userName;
    private int warning;//提醒总数

    /**
     * productId has no null handling in either accessor, so getProductId returns null until
     * setProductId is called with a value.
     */
    private String productId;

    public String getBindTime() {
        // If setBindTime was never called the field is still null, and the caller gets "" instead
        // of null.
        return bindTime == null ? "" : bindTime;
    }

    public String getDateBirth() {
        // Unlike getBindTime, this returns the raw field, so callers must expect null when no
        // birth date has been set.
        return dateBirth;
    }

    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    public String getDeviceName() {
        return deviceName == null ? "" : deviceName;
    }

    public String getDeviceSecrect() {
        // No empty-string default here, so a record without a stored secret yields null from this
        // getter.
        return deviceSecrect;
    }

    public int getDeviceSort() {
        return deviceSort;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOriginalUid() {
        return originalUid == null ? "" : originalUid;
    }

    public String getP2pDeviceName() {
        return p2pDeviceName;
    }

    public int getPermissionAudio() {
        return permissionAudio;
    }

    public String getPermissionControl() {
        return permissionControl;
    }

    public String getPermissionPush() {
        return permissionPush;
    }

    public String getPermissionReview() {
        return permissionReview;
    }

    public String getPermissionSpeak() {
        return permissionSpeak;
    }

    public int getPermissionStatus() {
        return permissionStatus;
    }

    public String getProductId() {
        return productId;
    }

    public String getPushSwitch() {
        return pushSwitch;
    }

    public String getSceneName() {
        // Returns the translated form of the stored name, not the stored value itself; before
        // setSceneName is first called the field is still null and that null is what reaches
        // translateRoomName.
        return TitleTranslator.INSTANCE.translateRoomName(sceneName);
    }

    public String getSettings() {
        return settings;
    }

    public int getShareCount() {
        return shareCount;
    }

    public String getShareName() {
        return shareName;
    }

    public int getShareStatus() {
        return shareStatus;
    }

    public String getTutkId() {
        return tutkId == null ? "" : tutkId;
    }

    public String getUId() {
        return uId == null ? "" : uId;
    }

    public String getUserName() {
        return userName == null ? "" : userName;
    }

    public int getWarning() {
        return warning;
    }

    public void setBindTime(String bindTime) {
        // Null becomes "" before storing, so after this setter runs the field and getBindTime
        // agree; the other normalizing setters below follow the same pattern.
        if (bindTime == null) {
            bindTime = "";
        }
        this.bindTime = bindTime;
    }

    public void setDateBirth(String dateBirth) {
        this.dateBirth = dateBirth;
    }

    public void setDeviceId(String deviceId) {
        if (deviceId == null) {
            deviceId = "";
        }
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        if (deviceName == null) {
            deviceName = "";
        }
        this.deviceName = deviceName;
    }

    public void setDeviceSecrect(String deviceSecrect) {
        this.deviceSecrect = deviceSecrect;
    }

    public void setDeviceSort(int deviceSort) {
        this.deviceSort = deviceSort;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOriginalUid(String originalUid) {
        if (originalUid == null) {
            originalUid = "";
        }
        this.originalUid = originalUid;
    }

    public void setP2pDeviceName(String p2pDeviceName) {
        this.p2pDeviceName = p2pDeviceName;
    }

    public void setPermissionAudio(int permissionAudio) {
        this.permissionAudio = permissionAudio;
    }

    public void setPermissionControl(String permissionControl) {
        this.permissionControl = permissionControl;
    }

    public void setPermissionPush(String permissionPush) {
        this.permissionPush = permissionPush;
    }

    public void setPermissionReview(String permissionReview) {
        this.permissionReview = permissionReview;
    }

    public void setPermissionSpeak(String permissionSpeak) {
        this.permissionSpeak = permissionSpeak;
    }

    public void setPermissionStatus(int permissionStatus) {
        this.permissionStatus = permissionStatus;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPushSwitch(String pushSwitch) {
        this.pushSwitch = pushSwitch;
    }

    public void setSceneName(String sceneName) {
        // Coercing null here means translateRoomName receives "" rather than null once
        // setSceneName has been called, even when it was called with null.
        if (sceneName == null) {
            sceneName = "";
        }
        this.sceneName = sceneName;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public void setShareStatus(int shareStatus) {
        this.shareStatus = shareStatus;
    }

    public void setTutkId(String tutkId) {
        if (tutkId == null) {
            tutkId = "";
        }
        this.tutkId = tutkId;
    }

    public void setUId(String uId) {
        if (uId == null) {
            uId = "";
        }
        this.uId = uId;
    }

    public void setUserName(String userName) {
        if (userName == null) {
            userName = "";
        }
        this.userName = userName;
    }

    public void setWarning(int warning) {
        this.warning = warning;
    }
}
