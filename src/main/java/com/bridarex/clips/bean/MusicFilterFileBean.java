/*
 * Response bean extending BaseBean that wraps a list of music/filter items. getData returns a new
 * empty list when none is set, so items added to that list are not stored in the bean.
 */
package com.bridarex.clips.bean;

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
