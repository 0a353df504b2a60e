/*
 * Mutable record of one bound device as the app keeps it: identity and binding data, naming and
 * sort order, connection and Wi-Fi readings, sharing data and per-action permission flags, plus
 * mode, chair and reminder readings. Every field is public and is read or written directly, with
 * no checks. Several flags are Strings while others are ints, so a caller must use the type each
 * field declares.
 */
package com.bridarex.baselib.database.entity;

public class DeviceInfoEntity {
    /**
     * Row key for the record, held apart from deviceId, which is a String.
     */
    public long _id;

    public String deviceId;
    public String nickname;
    public String bindTime;
    public String deviceName;
    public int deviceSort;
    public String uId;
    public String originalUid;
    public String deviceAccount;
    public int warning;
    public String deviceSecrect;
    public int deviceType;
    public String productId;
    public String sceneName;
    public String p2pDeviceName;

    public String dateBirth;
    public int remindSwitchState;
    public String sort;
    public String wifiStrength;
    public String wifiQuality;
    public String pushSwitch;
    public String wareVersion;
    public String tutkId;
    public String devicePassword;
    public int connectionStatue;
    public int shareStatus;
    public String shareName;
    public int shareCount;
    public String permissionPush;
    public String permissionControl;
    public String permissionSettings;
    public String permissionSpeak;
    public String permissionReview;
    public int permissionStatus;
    public int babyMode;
    public int babyVoicePermission;
    public int babyState;
    //儿童餐椅相关参数 before
    public int chairState = 0;
    /**
     * The chair fields are set to 0 explicitly, which is also what Java gives an int field with no
     * initializer, so a fresh record reads 0 for each of them.
     */
    public int chairBatterySize = 0;
    public int chairMealTime = 0;
    public int chairLastMealTime = 0;
    //end
    //提醒状态
    public int reminderState;
    public int reminderBattery;
}
