/*
 * Holds eight int values, among them deviceType, and a watchtime string, each behind a plain
 * getter and setter with no range checks, so any int can be stored and unset ints read as 0.
 */
package com.bridarex.baselib.bean;

public class SetPermissionBean {

    private int collect;
    /**
     * watchtime is the only non-int field; it is stored as given and stays null until setWatchtime
     * is called.
     */
    private String watchtime;
    private int allowSpeak;
    private int realVideo;
    private int video;
    private int music;
    private int isPrivate;
    /**
     * deviceType here is an int, as in the top-level DataBean, unlike the String deviceType in
     * FirmWareUpdateBean.DataBean.
     */
    private int deviceType;
    private int marvellous;

    public int getAllowSpeak() {
        return allowSpeak;
    }

    public int getCollect() {
        return collect;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getIsPrivate() {
        return isPrivate;
    }

    public int getMarvellous() {
        return marvellous;
    }

    public int getMusic() {
        return music;
    }

    public int getRealVideo() {
        return realVideo;
    }

    public int getVideo() {
        return video;
    }

    public String getWatchtime() {
        return watchtime;
    }

    public void setAllowSpeak(int allowSpeak) {
        this.allowSpeak = allowSpeak;
    }

    public void setCollect(int collect) {
        this.collect = collect;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setIsPrivate(int isPrivate) {
        this.isPrivate = isPrivate;
    }

    public void setMarvellous(int marvellous) {
        this.marvellous = marvellous;
    }

    public void setMusic(int music) {
        this.music = music;
    }

    public void setRealVideo(int realVideo) {
        this.realVideo = realVideo;
    }

    public void setVideo(int video) {
        this.video = video;
    }

    public void setWatchtime(String watchtime) {
        this.watchtime = watchtime;
    }
}
