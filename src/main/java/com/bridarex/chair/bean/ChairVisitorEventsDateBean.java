/*
 * Wraps a list of strings in a BaseBean subclass. getData substitutes a new, unstored empty list
 * when none is set, so additions made to that list are lost.
 */
package com.bridarex.chair.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.ArrayList;

public class ChairVisitorEventsDateBean extends BaseBean {

    private ArrayList<String> data;

    public ArrayList<String> getData() {
        return data == null ? new ArrayList<>() : data;
    }

    public void setData(ArrayList<String> data) {
        this.data = data;
    }

}
