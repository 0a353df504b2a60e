/*
 * Plain holder of an integer result flag and a message, each with a getter and a setter; it does
 * not extend BaseBean, so that class's fallback between two flag spellings does not apply.
 */
package com.bridarex.baselib.bean;

/**
 * @Description 绑定设备是否成功的返回参数实体类
 */
public class AfterBindBean {

    int is_succcess;
    String msg;

    public int getIs_succcess() {
        return is_succcess;
    }

    public String getMsg() {
        return msg;
    }

    public void setIs_succcess(int is_succcess) {
        this.is_succcess = is_succcess;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
