/*
 * Describes one item with an id, a title, details and two path strings. All are read-only because
 * no setters exist, and unset fields read as null.
 */
package com.landador.obvera.bean;

import com.bridarex.baselib.bean.BaseBean;

public class FMBean extends BaseBean {
    private String fmId;
    private String title;
    private String details;
    private String fmVoicePaht;
    private String imgPath;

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
