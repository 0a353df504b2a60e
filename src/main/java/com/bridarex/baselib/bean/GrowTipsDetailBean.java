package com.bridarex.baselib.bean;

import java.io.Serializable;

/**
 * One month's growth tip: the month of age, the tip text, the article path and when it was
 * written; checked marks the month picked in the month strip.
 */
public class GrowTipsDetailBean implements Serializable {

    private String month;
    private String content;
    private String link;
    private String createTime;
    private boolean checked;

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
