/*
 * Holds one string value that can only be read, since there is no setter.
 */
package com.landador.obvera.bean;

import com.bridarex.baselib.bean.BaseBean;

public class CreatOrderBean extends BaseBean {
    private String data;

    public String getData() {
        return data;
    }
}
