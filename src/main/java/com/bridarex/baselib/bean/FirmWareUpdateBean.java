/*
 * Wraps a list of nested DataBean records on top of whatever BaseBean carries. Each record
 * describes one prompt entry through a title, an image, ordering and countdown values and several
 * popup condition fields, all stored exactly as set with no null handling. The outer class and the
 * nested class both implement Serializable, so the list can be serialized only if the List
 * implementation passed to setData is itself serializable.
 */
package com.bridarex.baselib.bean;

import java.io.Serializable;
import java.util.List;

public class FirmWareUpdateBean extends BaseBean implements Serializable {

    /**
     * getData returns this same list instance rather than a copy, so changes a caller makes to it
     * are visible through the bean; it is null until setData is called.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * This nested DataBean has the same simple name as com.bridarex.baselib.bean.DataBean. Inside
     * this file the name means this class, so the two must not be mixed up when importing.
     */
    public static class DataBean implements Serializable {

        /**
         * deviceType is a String here, while the top-level DataBean stores deviceType as an int,
         * so values cannot be moved between the two without conversion.
         */
        private String deviceType;
        private String ifcondition;
        private String img;
        /**
         * matchPhone is a primitive boolean, so it reads as false when never set; the int fields
         * likewise read as 0.
         */
        private boolean matchPhone;
        private String orderSort;
        private int promptBoxId;
        private String title;
        private int watchCountdown;
        private int popupType;
        private String popupCondition;
        private String popupTimeSlot;

        public String getDeviceType() {
            return deviceType;
        }

        public String getIfcondition() {
            return ifcondition;
        }

        public String getImg() {
            return img;
        }

        public String getOrderSort() {
            return orderSort;
        }

        public String getPopupCondition() {
            return popupCondition;
        }

        public String getPopupTimeSlot() {
            return popupTimeSlot;
        }

        public int getPopupType() {
            return popupType;
        }

        public int getPromptBoxId() {
            return promptBoxId;
        }

        public String getTitle() {
            return title;
        }

        public int getWatchCountdown() {
            return watchCountdown;
        }

        public boolean isMatchPhone() {
            return matchPhone;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public void setIfcondition(String ifcondition) {
            this.ifcondition = ifcondition;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public void setMatchPhone(boolean matchPhone) {
            this.matchPhone = matchPhone;
        }

        public void setOrderSort(String orderSort) {
            this.orderSort = orderSort;
        }

        public void setPopupCondition(String popupCondition) {
            this.popupCondition = popupCondition;
        }

        public void setPopupTimeSlot(String popupTimeSlot) {
            this.popupTimeSlot = popupTimeSlot;
        }

        public void setPopupType(int popupType) {
            this.popupType = popupType;
        }

        public void setPromptBoxId(int promptBoxId) {
            this.promptBoxId = promptBoxId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setWatchCountdown(int watchCountdown) {
            this.watchCountdown = watchCountdown;
        }
    }
}
