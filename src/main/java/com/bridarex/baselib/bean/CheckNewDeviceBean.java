/*
 * Holds the server's reply to the new-device check. data, when present, carries popup, the newly
 * bound device and the user's babies. DataBean and BabyInfoListBean are plain getter/setter
 * holders that do no checking or conversion, so the values are kept exactly as set.
 */
package com.bridarex.baselib.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The answer to "is there a newly bound device": whether to pop the notice, the new device, and
 * the user's babies it can be linked to.
 */
public class CheckNewDeviceBean extends BaseBean {

    /**
     * Null until set; callers must check it before reading popup or the device.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Implements Serializable together with BabyInfoListBean. Java serialization of the whole
     * block therefore succeeds only if newBindDevice's type is serializable as well.
     */
    public static class DataBean implements Serializable {
        private boolean popup;
        /**
         * Written with its full name because the nested DataBean shadows the package's DataBean
         * inside this class.
         */
        private com.bridarex.baselib.bean.DataBean newBindDevice;
        /**
         * Starts as an empty list, so a bean whose list is never set reads as empty rather than
         * null. setBabyInfoList can still store any value, null included.
         */
        private List<BabyInfoListBean> babyInfoList = new ArrayList<>();

        public boolean isPopup() {
            return popup;
        }

        public void setPopup(boolean popup) {
            this.popup = popup;
        }

        public com.bridarex.baselib.bean.DataBean getNewBindDevice() {
            return newBindDevice;
        }

        public void setNewBindDevice(com.bridarex.baselib.bean.DataBean newBindDevice) {
            this.newBindDevice = newBindDevice;
        }

        public List<BabyInfoListBean> getBabyInfoList() {
            return babyInfoList;
        }

        public void setBabyInfoList(List<BabyInfoListBean> babyInfoList) {
            this.babyInfoList = babyInfoList;
        }

        /** A baby of the user: sex 1 boy, 2 girl, 0 none given. */
        public static class BabyInfoListBean implements Serializable {
            private String id;
            private String nickname;
            private String img;
            private int sex;
            /**
             * Kept as the text it was given; nothing here parses or checks it.
             */
            private String dateBirth;
            private String deviceId;
            private String userId;
            /**
             * Stored beside sex and not derived from it, so the two can disagree.
             */
            private String babyGenderName;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getNickname() {
                return nickname;
            }

            public void setNickname(String nickname) {
                this.nickname = nickname;
            }

            public String getImg() {
                return img;
            }

            public void setImg(String img) {
                this.img = img;
            }

            public int getSex() {
                return sex;
            }

            public void setSex(int sex) {
                this.sex = sex;
            }

            public String getDateBirth() {
                return dateBirth;
            }

            public void setDateBirth(String dateBirth) {
                this.dateBirth = dateBirth;
            }

            public String getDeviceId() {
                return deviceId;
            }

            public void setDeviceId(String deviceId) {
                this.deviceId = deviceId;
            }

            public String getUserId() {
                return userId;
            }

            public void setUserId(String userId) {
                this.userId = userId;
            }

            public String getBabyGenderName() {
                return babyGenderName;
            }

            public void setBabyGenderName(String babyGenderName) {
                this.babyGenderName = babyGenderName;
            }
        }
    }
}
