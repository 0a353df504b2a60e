/*
 * Models a nested response of grouped media entries. The outer bean wraps DataBeanX, which holds a
 * total and a list of DataBean groups; each group has a title, a date and a list of InfoBean
 * items. Groups and items each carry their own selected flag, so selection state lives in this
 * model beside the server data. A few accessors turn null into an empty string, on read or on
 * write. Every level implements Serializable, so the whole tree can be written with Java
 * serialization.
 */
package com.bridarex.device.bean;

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
     * Middle layer. The total is kept apart from the list and is never checked against its size,
     * so an empty or null list may come with any total.
     */
    public static class DataBeanX implements Serializable {
        private List<DataBean> data;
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

        /**
         * One group of items. Its isSelected flag is local state for the whole group and is
         * independent of the per-item flag in InfoBean, so setting one does not change the other.
         */
        public static class DataBean implements Serializable {

            private String title;
            private String date;
            private List<InfoBean> info;
            private boolean isSelected;

            public String getDate() {
                return date;
            }

            public List<InfoBean> getInfo() {
                return info;
            }


            /**
             * A null title is read as an empty string, so text views can take it directly; date
             * has no such guard and may return null.
             */
            public String getTitle() {
                return title == null ? "" : title;
            }

            public boolean isSelected() {
                return isSelected;
            }

            public void setDate(String date) {
                this.date = date;
            }

            public void setInfo(List<InfoBean> info) {
                this.info = info;
            }

            public void setSelected(boolean selected) {
                isSelected = selected;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            /**
             * One media item. Any new field type added here must also be Serializable, or
             * serializing the tree fails at run time.
             */
            public static class InfoBean implements Serializable {

                private String userId;
                private String eventTime;
                private String deviceId;
                private String createSortTime;
                private String img;
                private String babyId;
                private String likeId;
                private String status;
                private String thumbnail;
                private String createTime;
                private String createUser;
                private String uploadTime;
                /**
                 * permissionStatus is a primitive int, so an item that never received a value
                 * reports 0.
                 */
                private int permissionStatus;
                private String secretName;
                private String secretThumbnail;
                private String praiseAnalysis;
                private String video;
                private boolean isSelected;

                public String getBabyId() {
                    return babyId;
                }

                public String getCreateSortTime() {
                    return createSortTime;
                }

                public String getCreateTime() {
                    return createTime;
                }

                /**
                 * Returns Object although the field and its setter use String, so callers must
                 * cast or call toString to use it as text.
                 */
                public Object getCreateUser() {
                    return createUser;
                }

                public String getDeviceId() {
                    return deviceId;
                }

                public String getEventTime() {
                    return eventTime;
                }

                public String getImg() {
                    return img;
                }

                /**
                 * The per-item flag is read and written only through getItemSelected and
                 * setItemSelected, and it starts false for each new item.
                 */
                public boolean getItemSelected() {
                    return isSelected;
                }

                /**
                 * likeId is guarded on both read and write, so this never returns null, even when
                 * the field was filled without the setter.
                 */
                public String getLikeId() {
                    return likeId == null ? "" : likeId;
                }

                public int getPermissionStatus() {
                    return permissionStatus;
                }

                public String getPraiseAnalysis() {
                    return praiseAnalysis;
                }

                public String getSecretName() {
                    return secretName;
                }

                /**
                 * Uses the same empty-string guard as likeId, so an absent secret thumbnail shows
                 * up as empty text rather than null.
                 */
                public String getSecretThumbnail() {
                    return secretThumbnail == null ? "" : secretThumbnail;
                }

                public String getStatus() {
                    return status;
                }

                public String getThumbnail() {
                    return thumbnail;
                }

                public String getUploadTime() {
                    return uploadTime;
                }

                public String getUserId() {
                    return userId;
                }

                /**
                 * Unlike likeId, this getter has no null guard. Only values passed through
                 * setVideo become empty strings, so this can still return null if the field was
                 * never set that way.
                 */
                public String getVideo() {
                    return video;
                }

                public void setBabyId(String babyId) {
                    this.babyId = babyId;
                }

                public void setCreateSortTime(String createSortTime) {
                    this.createSortTime = createSortTime;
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

                public void setEventTime(String eventTime) {
                    this.eventTime = eventTime;
                }

                public void setImg(String img) {
                    this.img = img;
                }

                public void setItemSelected(boolean selected) {
                    isSelected = selected;
                }

                public void setLikeId(String likeId) {
                    this.likeId = likeId == null ? "" : likeId;
                }

                public void setPermissionStatus(int permissionStatus) {
                    this.permissionStatus = permissionStatus;
                }

                public void setPraiseAnalysis(String praiseAnalysis) {
                    this.praiseAnalysis = praiseAnalysis;
                }

                public void setSecretName(String secretName) {
                    this.secretName = secretName;
                }

                public void setSecretThumbnail(String secretThumbnail) {
                    this.secretThumbnail = secretThumbnail == null ? "" : secretThumbnail;
                }

                public void setStatus(String status) {
                    this.status = status;
                }

                public void setThumbnail(String thumbnail) {
                    this.thumbnail = thumbnail;
                }

                public void setUploadTime(String uploadTime) {
                    this.uploadTime = uploadTime;
                }

                public void setUserId(String userId) {
                    this.userId = userId;
                }

                public void setVideo(String video) {
                    this.video = video == null ? "" : video;
                }
            }
        }
    }
}
