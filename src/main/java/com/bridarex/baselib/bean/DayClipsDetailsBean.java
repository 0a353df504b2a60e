/*
 * Holds the details of one clip record: sixteen string fields, among them ids, times and image,
 * thumbnail and video values, plus one int permission and two booleans, isChecked and isSelected.
 * Every string getter returns "" when its field is null, and every string setter stores "" in
 * place of null, so no string read through an accessor is ever null. The int reads 0 and the
 * booleans read false until set. Unlike DataBean, this class does not implement Serializable.
 */
package com.bridarex.baselib.bean;

public class DayClipsDetailsBean {
    private String babyId;
    private String cacheString;
    private String createTime;
    private String createUser;
    private String date;
    private String deviceId;
    private String eventTime;
    private String img;
    /**
     * Because the field is named isChecked, its accessor pair is isChecked() and
     * setChecked(boolean); isSelected follows the same naming with setSelected.
     */
    private boolean isChecked;
    private boolean isSelected;
    private String likeId;
    private String secretName;
    /**
     * permission is the only int field and gets no normalization; it reads as 0 until
     * setPermission is called.
     */
    private int permission;
    private String praiseAnalysis;
    private String status;
    private String thumbnail;
    private String uploadTime;
    private String userId;
    private String video;

    public String getBabyId() {
        // The empty-string default lets callers write getBabyId().isEmpty() without a null check,
        // whether the field was never set or was set to null.
        return babyId == null ? "" : babyId;
    }

    public String getCacheString() {
        return cacheString == null ? "" : cacheString;
    }

    public String getCreateTime() {
        return createTime == null ? "" : createTime;
    }

    public String getCreateUser() {
        return createUser == null ? "" : createUser;
    }

    public String getDate() {
        return date == null ? "" : date;
    }

    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    public String getEventTime() {
        return eventTime == null ? "" : eventTime;
    }

    public String getImg() {
        return img == null ? "" : img;
    }

    public String getLikeId() {
        return likeId == null ? "" : likeId;
    }

    public int getPermission() {
        return permission;
    }

    public String getPraiseAnalysis() {
        return praiseAnalysis == null ? "" : praiseAnalysis;
    }

    public String getSecretName() {
        return secretName == null ? "" : secretName;
    }

    public String getStatus() {
        return status == null ? "" : status;
    }

    public String getThumbnail() {
        return thumbnail == null ? "" : thumbnail;
    }

    public String getUploadTime() {
        return uploadTime == null ? "" : uploadTime;
    }

    public String getUserId() {
        return userId == null ? "" : userId;
    }

    public String getVideo() {
        return video == null ? "" : video;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setBabyId(String babyId) {
        // Swapping null for "" before the assignment keeps the field itself non-null after any
        // call, not just what the getter returns. Code inside the class that reads the field
        // directly therefore sees the same value as getBabyId.
        if (babyId == null) {
            babyId = "";
        }
        this.babyId = babyId;
    }

    public void setCacheString(String cacheString) {
        if (cacheString == null) {
            cacheString = "";
        }
        this.cacheString = cacheString;
    }

    public void setChecked(boolean checked) {
        // No this qualifier is needed because the parameter is named checked, not isChecked, so it
        // does not shadow the field.
        isChecked = checked;
    }

    public void setCreateTime(String createTime) {
        if (createTime == null) {
            createTime = "";
        }
        this.createTime = createTime;
    }

    public void setCreateUser(String createUser) {
        if (createUser == null) {
            createUser = "";
        }
        this.createUser = createUser;
    }

    public void setDate(String date) {
        if (date == null) {
            date = "";
        }
        this.date = date;
    }

    public void setDeviceId(String deviceId) {
        if (deviceId == null) {
            deviceId = "";
        }
        this.deviceId = deviceId;
    }

    public void setEventTime(String eventTime) {
        if (eventTime == null) {
            eventTime = "";
        }
        this.eventTime = eventTime;
    }

    public void setImg(String img) {
        if (img == null) {
            img = "";
        }
        this.img = img;
    }

    public void setLikeId(String likeId) {
        if (likeId == null) {
            likeId = "";
        }
        this.likeId = likeId;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public void setPraiseAnalysis(String praiseAnalysis) {
        if (praiseAnalysis == null) {
            praiseAnalysis = "";
        }
        this.praiseAnalysis = praiseAnalysis;
    }

    public void setSecretName(String secretName) {
        if (secretName == null) {
            secretName = "";
        }
        this.secretName = secretName;
    }

    public void setSelected(boolean selected) {
        // The selected flag is independent of the checked flag, so a clip can be selected while
        // unchecked, or the other way round.
        isSelected = selected;
    }

    public void setStatus(String status) {
        if (status == null) {
            status = "";
        }
        this.status = status;
    }

    public void setThumbnail(String thumbnail) {
        if (thumbnail == null) {
            thumbnail = "";
        }
        this.thumbnail = thumbnail;
    }

    public void setUploadTime(String uploadTime) {
        if (uploadTime == null) {
            uploadTime = "";
        }
        this.uploadTime = uploadTime;
    }

    public void setUserId(String userId) {
        if (userId == null) {
            userId = "";
        }
        this.userId = userId;
    }

    public void setVideo(String video) {
        if (video == null) {
            video = "";
        }
        this.video = video;
    }
}
