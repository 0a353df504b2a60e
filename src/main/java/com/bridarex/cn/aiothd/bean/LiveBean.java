package com.bridarex.cn.aiothd.bean;

/**
 * One live broadcast of the home page's live list (order/live/getLiveBroadcastData): its title,
 * text and picture, and the link a tap opens.
 */
public class LiveBean {
    private String liveId;
    private String title;
    private String content;
    private String img;
    private String androidLink;

    public String getLiveId() {
        return liveId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImg() {
        return img;
    }

    public String getAndroidLink() {
        return androidLink;
    }
}
