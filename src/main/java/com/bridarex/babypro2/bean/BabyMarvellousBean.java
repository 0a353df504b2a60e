/*
 * Holds a paged list of baby media records in three nested levels. The outer bean adds one
 * DataBeanX to the shared BaseBean fields. DataBeanX pairs a total count with a list of DataBean
 * groups, and each group joins a date string to the InfoBean records under it. Every level
 * implements Serializable, so the whole tree can be passed as one serialized object only while
 * each nested type keeps that interface.
 */
package com.bridarex.babypro2.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.io.Serializable;
import java.util.List;

public class BabyMarvellousBean extends BaseBean implements Serializable {

    /**
     * Null until setData is called, and no getter supplies a default, so callers walking the tree
     * must check each level.
     */
    private DataBeanX data;

    public DataBeanX getData() {
        return data;
    }

    public void setData(DataBeanX data) {
        this.data = data;
    }

    public static class DataBeanX implements Serializable {

        /**
         * Set independently of the list, so nothing here keeps it equal to data.size().
         */
        private int total;
        /**
         * Each entry is one dated group; the list is stored as given, with no copy or sort.
         */
        private List<DataBean> data;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public List<DataBean> getData() {
            return data;
        }

        public void setData(List<DataBean> data) {
            this.data = data;
        }

        public static class DataBean implements Serializable {

            /**
             * Kept as plain text with no parsing, so its format and ordering are whatever the
             * setter received.
             */
            private String date;
            /**
             * Records for this date; null if never set.
             */
            private List<InfoBean> info;

            public String getDate() {
                return date;
            }

            public void setDate(String date) {
                this.date = date;
            }

            public List<InfoBean> getInfo() {
                return info;
            }

            public void setInfo(List<InfoBean> info) {
                this.info = info;
            }

            /**
             * One media record: image, thumbnail and video strings next to user, device and baby
             * ids, plus a status and creation data, all held as text.
             */
            public static class InfoBean implements Serializable {
                public String getBabyId() {
                    return babyId;
                }

                public String getCreateTime() {
                    return createTime;
                }

                public Object getCreateUser() {
                    return createUser;
                }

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

                public String getVideo() {
                    return video;
                }

                /**
                 * The fields sit below the getters, which Java allows; the getters return them
                 * unchanged.
                 */
                private String userId;
                private String deviceId;
                private String secretName;
                private String thumbnail;
                private String img;
                private String video;
                private String babyId;
                private String status;
                private String createUser;
                private String createTime;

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

                public void setThumbnail(String thumbnail) {
                    this.thumbnail = thumbnail;
                }

                public void setUserId(String userId) {
                    this.userId = userId;
                }

                public void setVideo(String video) {
                    this.video = video;
                }
            }
        }
    }
}
