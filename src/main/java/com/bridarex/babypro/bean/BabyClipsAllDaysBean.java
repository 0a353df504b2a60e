/*
 * Pairs one date string with a list of URL strings, through plain getters and setters that do no
 * validation.
 */
package com.bridarex.babypro.bean;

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
