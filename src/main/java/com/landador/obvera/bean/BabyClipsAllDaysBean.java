/*
 * Pairs a date string with a list of URL strings. Both fields are package-private, so classes in
 * this package can also write them without going through the setters.
 */
package com.landador.obvera.bean;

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
