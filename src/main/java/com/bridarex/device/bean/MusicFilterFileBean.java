/*
 * Wraps a list of music and filter entries in the response bean's data field. When data is null,
 * getData returns a new empty list on every call, so additions to that list are not kept.
 */
package com.bridarex.device.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class MusicFilterFileBean extends BaseBean {


    private List<ClipMusicFilterBean> data;

    public List<ClipMusicFilterBean> getData() {

        return data == null ? new ArrayList<>() : data;
    }

    public void setData(List<ClipMusicFilterBean> data) {

        this.data = data;
    }
}
