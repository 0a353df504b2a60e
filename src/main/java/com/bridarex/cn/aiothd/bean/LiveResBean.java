package com.bridarex.cn.aiothd.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

/**
 * The live broadcasts shown on the home page (order/live/getLiveBroadcastData).
 */
public class LiveResBean extends BaseBean {
    public List<LiveBean> data;
}
