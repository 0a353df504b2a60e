/*
 * Payload of the baby list response: an alert image, a guard time, the list of baby entries and an
 * optional parenting popup. This class and both nested classes implement Serializable. Java
 * serialization needs that for every object reachable from the fields, so the whole tree can be
 * written as one stream. Baby entries turn many null string fields into empty strings when read,
 * while the popup class returns its values unchanged.
 */
package com.bridarex.baselib.bean;

import java.io.Serializable;
import java.util.List;

/**
 * @Description  宝宝列表接口返回参数 的data部分的实体类
 */
public class BabyInfoListRes implements Serializable {
    private String alertImg;
    String guardTime;
    /**
     * Null unless filled; no empty-list default is applied, so check it before iterating.
     */
    List<BabyInfoListResDetail> list;
    private ParentingPopRes parentingPopupModel;

    public String getAlertImg() {
        return alertImg;
    }

    public String getGuardTime() {
        return guardTime;
    }

    public List<BabyInfoListResDetail> getList() {
        return list;
    }

    public ParentingPopRes getParentingPopupModel() {
        return parentingPopupModel;
    }

    /**
     * One baby entry. The getters for dateBirth, deviceId, deviceName, id, img, nickname, tips and
     * userId return an empty string for null, so callers can compare or display them without null
     * checks. babyHeight, babyWeight, createTime, updateTime, clickLink and babyGenderName are
     * returned as stored and may be null.
     */
    public static class BabyInfoListResDetail implements Serializable {

        String babyHeight;
        String babyWeight;
        int sex;
        String tips;
        String createTime;
        String deviceId;
        String deviceName;
        String nickname;
        String dateBirth;
        String babyGenderName;
        int top;
        String userId;
        String updateTime;
        String img;
        String id;
        private int parentingTop;
        String clickLink;
        /**
         * Defaults to false and changes only through setChecked; nothing in this class ties it to
         * the other fields.
         */
        boolean checked;

        public String getBabyGenderName() {
            return babyGenderName;
        }

        public String getBabyHeight() {
            return babyHeight;
        }

        public String getBabyWeight() {
            return babyWeight;
        }

        public String getClickLink() {
            return clickLink;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getDateBirth() {
            // Example: if dateBirth was never set, this returns "" rather than null.
            return dateBirth == null? "" : dateBirth;
        }
        public String getDeviceId() {
            return deviceId == null? "" : deviceId;
        }
        public String getDeviceName() {
            return deviceName == null? "" : deviceName;
        }

        public String getId() {
            return id == null? "" : id;
        }

        public String getImg() {
            return img == null? "" : img;
        }

        public String getNickname() {
            return nickname == null? "" : nickname;
        }

        public int getParentingTop() {
            return parentingTop;
        }

        public int getSex() {
            return sex;
        }

        public String getTips() {
            return tips == null? "" : tips;
        }

        public int getTop() {
            return top;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public String getUserId() {
            return userId == null? "" : userId;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setBabyGenderName(String babyGenderName) {
            this.babyGenderName = babyGenderName;
        }

        public void setBabyHeight(String babyHeight) {
            this.babyHeight = babyHeight;
        }

        public void setBabyWeight(String babyWeight) {
            this.babyWeight = babyWeight;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        /**
         * setDateBirth, setId and setNickname store an empty string for null. setTips and the
         * remaining setters store the value as given, but getTips still reads a stored null back
         * as "".
         */
        public void setDateBirth(String dateBirth) {
            this.dateBirth = dateBirth == null? "" : dateBirth;
        }

        public void setId(String id) {
            this.id = id == null? "" : id;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname == null? "" : nickname;
        }

        public void setParentingTop(int parentingTop) {
            this.parentingTop = parentingTop;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public void setTips(String tips) {
            this.tips = tips;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }
    }

    /**
     * Popup details, read-only here. The getters return the stored values unchanged, so strings
     * may be null and ints 0 when absent.
     */
    public static class ParentingPopRes implements Serializable {
        int parentingId;
        String backImg;
        String content;
        String babyId;
        int popupMonth;
        String dateBirth;
        int sex;

        public String getBabyId() {
            return babyId;
        }

        public String getBackImg() {
            return backImg;
        }

        public String getContent() {
            return content;
        }

        public String getDateBirth() {
            return dateBirth;
        }

        public int getParentingId() {
            return parentingId;
        }

        public int getPopupMonth() {
            return popupMonth;
        }

        public int getSex() {
            return sex;
        }
    }
}
