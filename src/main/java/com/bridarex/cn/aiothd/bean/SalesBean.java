package com.bridarex.cn.aiothd.bean;

/**
 * One member offer of the home page's offers tab (order/enjoyment/getUserEnjoymentData): its
 * picture (a web address or an OSS object name), the link its tap opens and the id its taps are
 * counted under.
 */
public class SalesBean {
    private int ueId;
    private String img;
    private String link;

    public int getUeId() {
        return ueId;
    }

    public String getImg() {
        return img == null ? "" : img;
    }

    public String getLink() {
        return link == null ? "" : link;
    }
}
