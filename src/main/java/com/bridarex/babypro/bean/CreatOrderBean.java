/*
 * Holds a single string in data, readable through a getter only.
 */
package com.bridarex.babypro.bean;

import com.bridarex.baselib.bean.BaseBean;

public class CreatOrderBean extends BaseBean {
    private String data;

    public String getData() {
        return data;
    }
}
