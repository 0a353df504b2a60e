/*
 * Read-only record of one item: details, fmId, fmVoicePaht, imgPath and title strings. With no
 * setters, the fields must be written directly, and each stays null when absent.
 */
package com.bridarex.babypro.bean;

import com.bridarex.baselib.bean.BaseBean;

public class FMBean extends BaseBean {
    private String  details;
    private String fmId;
    private String fmVoicePaht;
    private String imgPath;
    private String title;

    public String getDetails() {
        return details;
    }

    public String getFmId() {
        return fmId;
    }

    public String getFmVoicePaht() {
        return fmVoicePaht;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getTitle() {
        return title;
    }
}
