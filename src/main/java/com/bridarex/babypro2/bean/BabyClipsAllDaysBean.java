/*
 * Pairs one date string with a list of URL strings on top of BaseBean; both package-private fields
 * start null and are stored and returned as is.
 */
package com.bridarex.babypro2.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class BabyClipsAllDaysBean extends BaseBean {

    String date;
    List<String> urlList;

    public String getDate() {
        return date;
    }

    public List<String> getUrlList() {
        return urlList;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setUrlList(List<String> urlList) {
        this.urlList = urlList;
    }
}
