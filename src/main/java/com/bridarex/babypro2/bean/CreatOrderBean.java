/*
 * Adds one read-only string payload to the shared BaseBean fields.
 */
package com.bridarex.babypro2.bean;

import com.bridarex.baselib.bean.BaseBean;

public class CreatOrderBean extends BaseBean {

    private String data;

    public String getData() {
        return data;
    }
}
