/*
 * Holds five string fields for one entry, readable only through getters; nothing here assigns
 * them, so each reads as null until set from outside.
 */
package com.bridarex.babypro2.bean;

import com.bridarex.baselib.bean.BaseBean;

public class FMBean extends BaseBean {
    private String details;
    private String fmId;
    private String fmVoicePaht;
    private String imgPath;
    private String title;

    public String getDetails() {
        return this.details;
    }

    public String getFmId() {
        return this.fmId;
    }

    public String getFmVoicePaht() {
        return this.fmVoicePaht;
    }

    public String getImgPath() {
        return this.imgPath;
    }

    public String getTitle() {
        return this.title;
    }
}
