/*
 * Holds one album response: an attach string, an int cloudTime, a total count and one nested
 * DataBean with a picture link, a creation time and a user id. Every field is plain state with a
 * getter and setter and no checks, so nulls and zeros pass through unchanged.
 */
package com.bridarex.device.bean;

import com.bridarex.baselib.bean.BaseBean;

//相册bean
public class AlbumOssBean extends BaseBean {

    private String attach;
    private int cloudTime;
    private DataBean data;
    private int total;

    public String getAttach() {
        return attach;
    }

    public int getCloudTime() {
        return cloudTime;
    }

    public DataBean getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public void setCloudTime(int cloudTime) {
        this.cloudTime = cloudTime;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Nested record for the single picture entry; all three values are strings, so callers must
     * parse any time format themselves.
     */
    public static class DataBean {

        private String createTime;
        private String picLink;
        private String userId;

        public String getCreateTime() {
            return createTime;
        }

        public String getPicLink() {
            return picLink;
        }

        public String getUserId() {
            return userId;
        }

        public void setCreateTime(String createTime) {
            this.createTime = createTime;
        }

        public void setPicLink(String picLink) {
            this.picLink = picLink;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
