/*
 * Wraps a list of event records and shields callers from nulls: getData never returns null, and
 * most DataBean accessors turn a null into an empty string both when storing and when reading.
 * eventId, secretEventName and eventSize are not guarded and can still be null.
 */
package com.landador.obvera.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class MessageEventsBean extends BaseBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        // The fallback list is a new ArrayList on each call and is not stored, so items added to
        // it are lost, and the next call returns another empty list until setData is called.
        return data == null ? new ArrayList<>() : data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private String deviceId;
        private String eventId;
        private String eventName;
        /**
         * Typed Object, so its runtime type depends on whatever sets it, and callers must check
         * the type before casting.
         */
        private Object eventSize;
        private String eventTime;
        private String eventType;
        private String faceId;
        private String faceName;
        private String secretEventName;

        public String getDeviceId() {
            // The getter guard still matters even though the setter also maps null to empty,
            // because a field that never passed through a setter stays null.
            return deviceId == null ? "" : deviceId;
        }

        public String getEventId() {
            return eventId;
        }

        public String getEventName() {
            return eventName == null ? "" : eventName;
        }

        public Object getEventSize() {
            return eventSize;
        }

        public String getEventTime() {
            return eventTime == null ? "" : eventTime;
        }

        public String getEventType() {
            return eventType == null ? "" : eventType;
        }

        public String getFaceId() {
            return faceId == null ? "" : faceId;
        }

        public String getFaceName() {
            return faceName == null ? "" : faceName;
        }

        public String getSecretEventName() {
            return secretEventName;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId == null ? "" : deviceId;
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public void setEventName(String eventName) {
            this.eventName = eventName == null ? "" : eventName;
        }

        public void setEventSize(Object eventSize) {
            this.eventSize = eventSize;
        }

        public void setEventTime(String eventTime) {
            this.eventTime = eventTime == null ? "" : eventTime;
        }

        public void setEventType(String eventType) {
            this.eventType = eventType == null ? "" : eventType;
        }

        public void setFaceId(String faceId) {
            this.faceId = faceId == null ? "" : faceId;
        }

        public void setFaceName(String faceName) {
            this.faceName = faceName == null ? "" : faceName;
        }

        public void setSecretEventName(String secretEventName) {
            this.secretEventName = secretEventName;
        }
    }
}
