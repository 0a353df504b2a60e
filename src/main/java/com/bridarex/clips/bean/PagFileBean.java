/*
 * Response bean for a list of PAG template items, the type the export screen's template request
 * parses into. As in MusicFilterFileBean, an unset list is read as a fresh empty list that is not
 * stored.
 */
package com.bridarex.clips.bean;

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
