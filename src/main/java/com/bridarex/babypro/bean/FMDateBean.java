/*
 * Wraps a list of FMBean items in data; getData returns the stored list reference itself, or null
 * if it was never set.
 */
package com.bridarex.babypro.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class FMDateBean extends BaseBean {
    private List<FMBean> data;

    public List<FMBean> getData() {
        return data;
    }

    public void setData(List<FMBean> data) {
        this.data = data;
    }
}
