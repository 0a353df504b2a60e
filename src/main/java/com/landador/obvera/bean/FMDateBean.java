/*
 * Holds a list of FMBean items with no null guard, so a list that was never set reads null.
 */
package com.landador.obvera.bean;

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
