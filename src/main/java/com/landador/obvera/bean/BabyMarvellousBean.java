/*
 * Models a three-level nested result. The outer object holds one DataBeanX, which holds a total
 * count and a list of DataBean entries, and each entry pairs a date string with a list of InfoBean
 * records. Every level implements Serializable and holds only Strings, ints and Lists of these
 * types, so the whole tree can be serialized as long as the list objects themselves are
 * serializable. Each level exposes plain getters and setters that store and return references as
 * given, with no null handling, so a list that was never set reads as null.
 */
package com.landador.obvera.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.io.Serializable;
import java.util.List;

public class BabyMarvellousBean extends BaseBean implements Serializable {


    private DataBeanX data;

    public DataBeanX getData() {
        return data;
    }

    public void setData(DataBeanX data) {
        this.data = data;
    }

    /**
     * Static nested, so it can be created without an enclosing BabyMarvellousBean; the same holds
     * for DataBean and InfoBean.
     */
    public static class DataBeanX implements Serializable {
        private List<DataBean> data;
        /**
         * total is stored independently of data and is never compared with the list's size; it
         * reads 0 when unset.
         */
        private int total;

        public List<DataBean> getData() {
            return data;
        }

        public int getTotal() {
            return total;
        }

        public void setData(List<DataBean> data) {
            this.data = data;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public static class DataBean implements Serializable {
            private String date;
            /**
             * The records for one date. The list is kept as given, so changes made through the
             * returned reference show up in this object.
             */
            private List<InfoBean> info;

            public String getDate() {
                return date;
            }

            public List<InfoBean> getInfo() {
                return info;
            }

            public void setDate(String date) {
                this.date = date;
            }

            public void setInfo(List<InfoBean> info) {
                this.info = info;
            }

            public static class InfoBean implements Serializable {
                private String babyId;
                private String createTime;
                private String createUser;
                private String deviceId;
                private String img;
                private String secretName;
                private String status;
                private String thumbnail;
                private String userId;

                public String getBabyId() {
                    return babyId;
                }

                public String getCreateTime() {
                    return createTime;
                }

                /**
                 * Declared to return Object although the field is a String, so callers must cast
                 * to String to use it as text; the value is a String or null.
                 */
                public Object getCreateUser() {
                    return createUser;
                }

                /**
                 * Same Object return type over a String field as getCreateUser, so the same cast
                 * is needed.
                 */
                public Object getDeviceId() {
                    return deviceId;
                }

                public String getImg() {
                    return img;
                }

                public String getSecretName() {
                    return secretName;
                }

                public String getStatus() {
                    return status;
                }

                public String getThumbnail() {
                    return thumbnail;
                }

                public String getUserId() {
                    return userId;
                }

                public void setBabyId(String babyId) {
                    this.babyId = babyId;
                }

                public void setCreateTime(String createTime) {
                    this.createTime = createTime;
                }

                public void setCreateUser(String createUser) {
                    this.createUser = createUser;
                }

                public void setDeviceId(String deviceId) {
                    this.deviceId = deviceId;
                }

                public void setImg(String img) {
                    this.img = img;
                }

                public void setSecretName(String secretName) {
                    this.secretName = secretName;
                }

                public void setStatus(String status) {
                    this.status = status;
                }

                public void setThumbnail(String thumbnail) {
                    this.thumbnail = thumbnail;
                }

                public void setUserId(String userId) {
                    this.userId = userId;
                }
            }
        }
    }
}
