/*
 * Models a nested event payload: the outer bean holds a DataBean, which holds a list of DataBean1
 * records plus a separate total. DataBean1's string getters turn null into an empty string, so
 * callers can use them without null checks, while the int type reads 0 when unset.
 */
package com.bridarex.babypro2.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class MessageEventsBean extends BaseBean {
    private DataBean data;

    public static class DataBean {
        private List<DataBean1> data;
        /**
         * total is stored independently of data, so it need not match data.size(); setTotal and
         * setData never update each other.
         */
        private int total;

        public static class DataBean1 {
            private String deviceId;
            private String eventId;
            private String eventName;
            private String eventTime;
            private String eventType;
            private String faceId;
            private String secretEventName;
            private int type;

            /**
             * Each string getter here returns "" when its field is null, so a setter given null is
             * still read back as an empty string; for example setFaceId(null) then getFaceId()
             * yields "".
             */
            public String getDeviceId() {
                if (this.deviceId == null) {
                    return "";
                }
                return this.deviceId;
            }

            public String getEventId() {
                if (this.eventId == null) {
                    return "";
                }
                return this.eventId;
            }

            public String getEventName() {
                if (this.eventName == null) {
                    return "";
                }
                return this.eventName;
            }

            public String getEventTime() {
                if (this.eventTime == null) {
                    return "";
                }
                return this.eventTime;
            }

            public String getEventType() {
                if (this.eventType == null) {
                    return "";
                }
                return this.eventType;
            }

            public String getFaceId() {
                if (this.faceId == null) {
                    return "";
                }
                return this.faceId;
            }

            public String getSecretEventName() {
                if (this.secretEventName == null) {
                    return "";
                }
                return this.secretEventName;
            }

            /**
             * Unlike the string getters there is no fallback; an unset type simply reads as the
             * int default 0.
             */
            public int getType() {
                return this.type;
            }

            public void setDeviceId(String deviceId) {
                this.deviceId = deviceId;
            }

            public void setEventId(String eventId) {
                this.eventId = eventId;
            }

            public void setEventName(String eventName) {
                this.eventName = eventName;
            }

            public void setEventTime(String eventTime) {
                this.eventTime = eventTime;
            }

            public void setEventType(String eventType) {
                this.eventType = eventType;
            }

            public void setFaceId(String faceId) {
                this.faceId = faceId;
            }

            public void setSecretEventName(String secretEventName) {
                this.secretEventName = secretEventName;
            }

            public void setType(int type) {
                this.type = type;
            }
        }

        /**
         * Returns the stored list reference directly, with no null guard, so it is null until
         * setData is called with a list.
         */
        public List<DataBean1> getData() {
            return this.data;
        }

        public int getTotal() {
            return this.total;
        }

        public void setData(List<DataBean1> data) {
            this.data = data;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }

    /**
     * Returns null until setData is called, so callers must check it before reaching into the
     * nested list.
     */
    public DataBean getData() {
        return this.data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }
}
