/*
 * Models a response payload as nested serializable beans: BabyKnowData extends BaseBean and wraps
 * one DataBean, which holds a single ContentBean, a single FrameBean and a list of KnowsBean
 * groups. Each KnowsBean group has a title and a list of ItemsBean entries. Most string setters
 * turn null into an empty string, and most string getters return an empty string for a null field.
 * List getters return an empty list in place of a null one, so callers can read most values
 * without null checks. The exceptions are noted where they occur.
 */
package com.bridarex.discover.data;

import com.bridarex.baselib.bean.BaseBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every nested bean also implements Serializable, because serializing this object would fail with
 * NotSerializableException if any reachable field held an object of a non-serializable type.
 */
public class BabyKnowData extends BaseBean implements Serializable {

    /**
     * May be null, and getData returns it unchanged, so callers must check it before reading
     * content, frame or knows.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean implements Serializable {

        private ContentBean content;

        private FrameBean frame;

        /**
         * May hold null, which getKnows hides behind an empty list.
         */
        private List<KnowsBean> knows;

        public static class KnowsBean implements Serializable {
            private String title;

            private List<ItemsBean> items;

            public List<ItemsBean> getItems() {
                // When items is null this returns a new list that is not stored, so adding to it
                // changes nothing on the bean and setItems is needed to attach a list. A non-null
                // list is returned as is, so edits to it do show through.
                return items == null ? new ArrayList<>() : items;
            }

            public String getTitle() {
                if (title == null) return "";
                return title;
            }

            public void setTitle(String title) {
                // Null becomes an empty string here as well as in the getter, so the field stays
                // null only if it was never set.
                this.title = title == null ? "" : title;
            }

            public void setItems(List<ItemsBean> items) {
                // Stores the reference as given, null included, and the getter covers the null
                // case.
                this.items = items;
            }

            public static class ItemsBean implements Serializable {
                private String kid;

                private String title;

                private String img;

                private int babyTime;

                private int tid;

                /**
                 * Stays false until setRead is called.
                 */
                private boolean isRead;

                private String articleUrl;

                public String getArticleUrl() {
                    String url = articleUrl;
                    // A null articleUrl reads as "", so a caller that tests isEmpty() covers both
                    // a missing and a blank value.
                    if (url == null) return "";
                    return url;
                }

                public void setArticleUrl(String articleUrl) {
                    this.articleUrl = articleUrl == null ? "" : articleUrl;
                }

                public boolean isRead() {
                    return isRead;
                }

                public void setRead(boolean read) {
                    isRead = read;
                }

                public String getKid() {
                    // Unlike title and articleUrl, kid is returned as stored and can be null.
                    return kid;
                }

                public void setKid(String kid) {
                    this.kid = kid;
                }

                public int getTid() {
                    return tid;
                }

                public void setTid(int tid) {
                    this.tid = tid;
                }

                public String getTitle() {
                    if (title == null) return "";
                    return title;
                }

                public void setTitle(String title) {
                    this.title = title == null ? "" : title;
                }

                public String getImg() {
                    // Returned as stored and can be null, unlike FrameBean.getImg, which gives "".
                    return img;
                }

                public int getBabyTime() {
                    return babyTime;
                }

                public void setBabyTime(int babyTime) {
                    this.babyTime = babyTime;
                }
            }
        }

        /**
         * Weight and height are kept as strings and read back as "" when null. The int fields
         * default to 0 when absent.
         */
        public static class FrameBean implements Serializable {

            private int fid;
            private int babyTime;
            private String img;
            private String weight;
            private String height;
            private int sex;

            public int getFid() {
                return fid;
            }

            public void setFid(int fid) {
                this.fid = fid;
            }

            public int getBabyTime() {
                return babyTime;
            }

            public void setBabyTime(int babyTime) {
                this.babyTime = babyTime;
            }

            public String getImg() {
                if (img == null) return "";
                return img;
            }

            public void setImg(String img) {
                this.img = img == null ? "" : img;
            }

            public String getWeight() {
                if (weight == null) return "";
                return weight;
            }

            public void setWeight(String weight) {
                this.weight = weight == null ? "" : weight;
            }

            public String getHeight() {
                if (height == null) return "";
                return height;
            }

            public void setHeight(String height) {
                this.height = height == null ? "" : height;
            }

            public int getSex() {
                return sex;
            }

            public void setSex(int sex) {
                this.sex = sex;
            }

        }

        /**
         * Every string getter here is null-safe, while cid and babyTime default to 0.
         */
        public static class ContentBean implements Serializable {

            private int cid;
            private int babyTime;
            private String content;
            private String title;
            private String articleUrl;

            public String getArticleUrl() {
                String url = articleUrl;
                if (url == null) return "";
                return url;
            }

            public void setArticleUrl(String articleUrl) {
                this.articleUrl = articleUrl == null ? "" : articleUrl;
            }

            public int getCid() {
                return cid;
            }

            public void setCid(int cid) {
                this.cid = cid;
            }

            public int getBabyTime() {
                return babyTime;
            }

            public void setBabyTime(int babyTime) {
                this.babyTime = babyTime;
            }

            public String getContent() {
                if (content == null) return "";
                return content;
            }

            public void setContent(String content) {
                this.content = content == null ? "" : content;
            }

            public String getTitle() {
                if (title == null) return "";
                return title;
            }

            public void setTitle(String title) {
                this.title = title == null ? "" : title;
            }
        }

        public ContentBean getContent() {
            // Can return null, because there is no empty fallback of the kind getKnows has.
            return content;
        }

        public void setContent(ContentBean content) {
            this.content = content;
        }

        public FrameBean getFrame() {
            return frame;
        }

        public void setFrame(FrameBean frame) {
            this.frame = frame;
        }

        public List<KnowsBean> getKnows() {
            // Same rule as KnowsBean.getItems: the empty fallback list is new on each call and is
            // never stored.
            return knows == null ? new ArrayList<>() : knows;
        }

        public void setKnows(List<KnowsBean> knows) {
            this.knows = knows;
        }
    }
}
