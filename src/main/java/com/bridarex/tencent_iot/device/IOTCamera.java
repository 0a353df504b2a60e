/*
 * Holds one camera as plain values: the constructor sets all 27 fields, 17 of them have getters,
 * and only name, scene, pushSwitch, babyState and babyMode have setters. toString turns the whole
 * object, secret and the fields without getters included, into Gson JSON keyed by the field names.
 * Reading that JSON back with Gson fills the same fields, so a camera passed between screens
 * arrives with every field it left with. Fields that were null are left out of the JSON by Gson's
 * default, and they come back null.
 */
package com.bridarex.tencent_iot.device;

import com.google.gson.Gson;

/**
 * A Tencent IoT camera as the home screen hands it to the camera modules: the device's account
 * fields, its link ids (productId, deviceName, secret) and its live state. It crosses between
 * screens as its toString() JSON under "IOT-CAMERA" and is read back with Gson.
 */
public class IOTCamera {
    /**
     * Gson uses each field's name as its JSON key. Renaming a field therefore changes the key, and
     * JSON written under the old name no longer fills it.
     */
    private String uId;
    private String originalUid;
    private String deviceId;
    private String name;
    private String scene;
    /**
     * The int fields are 0, and the String fields null, when read from JSON that lacks their key.
     */
    private int deviceType;
    private int permissionStatus;
    private int shareStatus;
    private int babyVoicePermission;
    private String pushSwitch;
    private String nickname;
    private String dateBirth;
    private String bindTime;
    private String permissionReview;
    private String permissionControl;
    private String permissionPush;
    private int babyState;
    private int babyMode;
    private String permissionSpeak;
    private String settings;
    /** Empty at every call site; nothing reads them. */
    private String reserved1;
    private String reserved2;
    /**
     * BabyCameraApp.initDevice returns without connecting while productId or deviceName is null.
     */
    private String productId;
    private String deviceName;
    private String secret;
    private String reserved3;
    private String shareName;

    /**
     * Arguments are matched only by position, in the order the fields are declared. Many
     * neighbours are Strings, so two swapped arguments still compile.
     */
    public IOTCamera(String uId, String originalUid, String deviceId, String name, String scene, int deviceType,
                     int permissionStatus, int shareStatus, int babyVoicePermission, String pushSwitch,
                     String nickname, String dateBirth, String bindTime, String permissionReview,
                     String permissionControl, String permissionPush, int babyState, int babyMode,
                     String permissionSpeak, String settings, String reserved1, String reserved2,
                     String productId, String deviceName, String secret, String reserved3, String shareName) {
        this.uId = uId;
        this.originalUid = originalUid;
        this.deviceId = deviceId;
        this.name = name;
        this.scene = scene;
        this.deviceType = deviceType;
        this.permissionStatus = permissionStatus;
        this.shareStatus = shareStatus;
        this.babyVoicePermission = babyVoicePermission;
        this.pushSwitch = pushSwitch;
        this.nickname = nickname;
        this.dateBirth = dateBirth;
        this.bindTime = bindTime;
        this.permissionReview = permissionReview;
        this.permissionControl = permissionControl;
        this.permissionPush = permissionPush;
        this.babyState = babyState;
        this.babyMode = babyMode;
        this.permissionSpeak = permissionSpeak;
        this.settings = settings;
        this.reserved1 = reserved1;
        this.reserved2 = reserved2;
        this.productId = productId;
        this.deviceName = deviceName;
        this.secret = secret;
        this.reserved3 = reserved3;
        this.shareName = shareName;
    }

    public String getOriginalUid() {
        return originalUid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    /**
     * The setters change only this object. JSON already made by toString keeps the old value.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getPermissionStatus() {
        return permissionStatus;
    }

    public int getBabyVoicePermission() {
        return babyVoicePermission;
    }

    public String getPushSwitch() {
        return pushSwitch;
    }

    public void setPushSwitch(String pushSwitch) {
        this.pushSwitch = pushSwitch;
    }

    public String getPermissionReview() {
        return permissionReview;
    }

    public String getPermissionControl() {
        return permissionControl;
    }

    public int getBabyState() {
        return babyState;
    }

    public void setBabyState(int babyState) {
        this.babyState = babyState;
    }

    public int getBabyMode() {
        return babyMode;
    }

    public void setBabyMode(int babyMode) {
        this.babyMode = babyMode;
    }

    public String getSettings() {
        return settings;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSecret() {
        return secret;
    }

    public String getShareName() {
        return shareName;
    }

    /** The JSON that the camera pages read back with Gson. */
    @Override
    public String toString() {
        // The JSON is a snapshot taken at the moment of the call.
        return new Gson().toJson(this);
    }
}
