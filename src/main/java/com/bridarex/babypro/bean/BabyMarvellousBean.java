/*
 * Holds a three-level tree. The outer bean wraps DataBeanX, which carries a total count and a list
 * of DataBean groups. Each group pairs a date with InfoBean records, and each record holds image,
 * thumbnail, creator, device, user and baby identifier strings. Every level implements
 * Serializable so the whole tree can travel as one serialized object, which only works while each
 * nested type stays Serializable.
 */
package com.bridarex.babypro.bean;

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

    public static class DataBeanX implements Serializable {

        /**
         * Nothing in this class keeps total equal to data.size(), so the two can disagree; for
         * example, total 40 can arrive with a list of 10 groups.
         */
        private int total;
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

        /**
         * One date group; info is the list of records under that date and stays null if never set.
         */
        public static class DataBean implements Serializable {

            private String date;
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
             * Every field is a String, including createTime and status, so no parsing or range
             * check happens here.
             */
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

                public void setBabyId(String babyId) {
                    this.babyId = babyId;
                }

                public String getCreateTime() {
                    return createTime;
                }

                public void setCreateTime(String createTime) {
                    this.createTime = createTime;
                }

                /**
                 * The return type is Object although the field is a String; callers must cast to
                 * String before using String methods.
                 */
                public Object getCreateUser() {
                    return createUser;
                }

                public void setCreateUser(String createUser) {
                    this.createUser = createUser;
                }

                /**
                 * Returns Object like getCreateUser, so the same cast is needed.
                 */
                public Object getDeviceId() {
                    return deviceId;
                }

                public void setDeviceId(String deviceId) {
                    this.deviceId = deviceId;
                }

                public String getImg() {
                    return img;
                }

                public void setImg(String img) {
                    this.img = img;
                }

                /**
                 * secretName and status have getters but no setters, so code outside the class
                 * cannot assign them directly.
                 */
                public String getSecretName() {
                    return secretName;
                }

                public String getStatus() {
                    return status;
                }

                public String getThumbnail() {
                    return thumbnail;
                }

                public void setThumbnail(String thumbnail) {
                    this.thumbnail = thumbnail;
                }

                public String getUserId() {
                    return userId;
                }

                public void setUserId(String userId) {
                    this.userId = userId;
                }
            }
        }
    }
}
