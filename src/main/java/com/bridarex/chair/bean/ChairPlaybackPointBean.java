/*
 * A list of DataBean items, each holding one event-time string. getData replaces null with an
 * empty list, and getEventTime replaces null with an empty string.
 */
package com.bridarex.chair.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

public class ChairPlaybackPointBean extends BaseBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        // The fallback list is created anew on each call and never stored. Adding to it while data
        // is null therefore changes nothing in the bean.
        return data == null ? new ArrayList<>() : data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class DataBean {
        private String eventTime;

        public String getEventTime() {
            return eventTime == null ? "" : eventTime;
        }

        public void setEventTime(String eventTime) {
            this.eventTime = eventTime == null ? "" : eventTime;
        }
    }
}
