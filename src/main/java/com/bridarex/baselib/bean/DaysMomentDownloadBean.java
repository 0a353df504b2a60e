package com.bridarex.baselib.bean;

/**
 * One liked clip or picture queued for saving to the album: its device, file names on the cloud
 * store and the key it is encrypted with.
 */
public class DaysMomentDownloadBean {
    private String deviceId;
    private String img;
    private String thumbnail;
    private String secretName;
    private String video;

    public String getDeviceId() {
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

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSecretName() {
        return secretName;
    }

    public void setSecretName(String secretName) {
        this.secretName = secretName;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
