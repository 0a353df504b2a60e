/*
 * Holds a version-check response: an int success flag and one DataBean with Android and iOS
 * version strings, an OTA version, an update flag, a description, ids, a channel type, a state and
 * two time strings. All members are plain getters and setters with no parsing, so comparing
 * versions or reading the flags is left to callers.
 */
package com.bridarex.device.data;

public class CheckBean {

    private DataBean data;
    /**
     * is_success is an int with no boolean mapping here, and an unset value reads as 0.
     */
    private int is_success;

    public DataBean getData() {
        return data;
    }

    public int getIs_success() {
        return is_success;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setIs_success(int is_success) {
        this.is_success = is_success;
    }

    /**
     * All versions are strings, so callers must parse them to order them. Plain string order
     * differs from numeric order, for example with two-digit parts.
     */
    public static class DataBean {
        private String androidVersionNo;
        private String iosVersionNo;
        private int channelType;
        /**
         * isUpdate is a String, not a boolean, so callers compare its text, and a missing value
         * stays null.
         */
        private String isUpdate;
        private String des;
        private int id;
        private String creationTime;
        private String updateTime;
        private String otaVersion;
        private int state;

        public String getAndroidVersionNo() {
            return androidVersionNo;
        }

        public int getChannelType() {
            return channelType;
        }

        public String getCreationTime() {
            return creationTime;
        }

        public String getDes() {
            return des;
        }

        public int getId() {
            return id;
        }

        public String getIosVersionNo() {
            return iosVersionNo;
        }

        public String getIsUpdate() {
            return isUpdate;
        }

        public String getOtaVersion() {
            return otaVersion;
        }

        public int getState() {
            return state;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public void setAndroidVersionNo(String androidVersionNo) {
            this.androidVersionNo = androidVersionNo;
        }

        public void setChannelType(int channelType) {
            this.channelType = channelType;
        }

        public void setCreationTime(String creationTime) {
            this.creationTime = creationTime;
        }

        public void setDes(String des) {
            this.des = des;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setIosVersionNo(String iosVersionNo) {
            this.iosVersionNo = iosVersionNo;
        }

        public void setIsUpdate(String isUpdate) {
            this.isUpdate = isUpdate;
        }

        public void setOtaVersion(String otaVersion) {
            this.otaVersion = otaVersion;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }
    }
}
