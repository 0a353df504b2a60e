/*
 * A Serializable list of RecordsBean entries, each holding eight string fields and one long id.
 * Every string getter and setter maps null to an empty string, and getData returns a fresh empty
 * list when none is stored, so readers need no null checks. The outer setData still accepts null,
 * and it is getData that hides it.
 */
package com.bridarex.chair.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Both levels implement Serializable because the outer list holds RecordsBean items. Java
 * serialization of the whole bean would fail on any element that is not serializable.
 */
public class ChairPlaybackVideoBean extends BaseBean implements Serializable {

    private List<RecordsBean> data;

    public List<RecordsBean> getData() {
        // The empty list is new on each call and not kept, so items added to it are lost while
        // data stays null.
        return data == null ? new ArrayList<>() : data;
    }

    public void setData(List<RecordsBean> data) {
        this.data = data;
    }

    public static class RecordsBean implements Serializable {
        private String createTime;
        /**
         * The only non-string field. It is 0 when unset and is not normalised.
         */
        private long dcEventId;
        private String deviceId;
        /**
         * Kept as text rather than a number, so arithmetic on it needs parsing. An unset value
         * reads as an empty string, which Integer.parseInt rejects.
         */
        private String duration;
        private String eventTime;
        private String endTime;
        private String startTime;
        private String thumbnail;
        private String title;

        public String getCreateTime() {
            return createTime == null ? "" : createTime;
        }

        public long getDcEventId() {
            return dcEventId;
        }

        public String getDeviceId() {
            return deviceId == null ? "" : deviceId;
        }

        public String getDuration() {
            return duration == null ? "" : duration;
        }

        public String getEndTime() {
            return endTime == null ? "" : endTime;
        }

        public String getEventTime() {
            return eventTime == null ? "" : eventTime;
        }

        public String getStartTime() {
            return startTime == null ? "" : startTime;
        }

        public String getThumbnail() {
            return thumbnail == null ? "" : thumbnail;
        }

        public String getTitle() {
            return title == null ? "" : title;
        }

        /**
         * Normalising in both the setter and the getter means that, once set, the field never
         * holds null. The getter's check still covers a field that was never set.
         */
        public void setCreateTime(String createTime) {
            this.createTime = createTime == null ? "" : createTime;
        }

        public void setDcEventId(long dcEventId) {
            this.dcEventId = dcEventId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId == null ? "" : deviceId;
        }

        public void setDuration(String duration) {
            this.duration = duration == null ? "" : duration;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime == null ? "" : endTime;
        }

        public void setEventTime(String eventTime) {
            this.eventTime = eventTime == null ? "" : eventTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime == null ? "" : startTime;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail == null ? "" : thumbnail;
        }

        public void setTitle(String title) {
            this.title = title == null ? "" : title;
        }
    }
}
