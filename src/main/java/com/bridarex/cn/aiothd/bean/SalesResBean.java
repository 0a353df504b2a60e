package com.bridarex.cn.aiothd.bean;

import com.bridarex.baselib.bean.BaseBean;

import java.util.List;

/**
 * The member offers of the user (order/enjoyment/getUserEnjoymentData).
 */
public class SalesResBean extends BaseBean {
    public List<SalesBean> data;
}
