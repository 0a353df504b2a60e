/*
 * Wraps a list of PAG template entries; when data is null, getData returns a new empty list, so
 * additions to it are lost.
 */
package com.bridarex.device.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class PagFileBean extends BaseBean {


    private List<ClipPagBean> data;

    public List<ClipPagBean> getData() {

        return data == null ? new ArrayList<>() : data;
    }

    public void setData(List<ClipPagBean> data) {

        this.data = data;
    }
}
