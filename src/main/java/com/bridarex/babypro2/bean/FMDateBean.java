/*
 * Wraps a list of FMBean entries; the setter stores and the getter returns the same list
 * reference.
 */
package com.bridarex.babypro2.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

public class FMDateBean extends BaseBean {
    private List<FMBean> data;

    public List<FMBean> getData() {
        return this.data;
    }

    public void setData(List<FMBean> data) {
        this.data = data;
    }
}
