/*
 * Response holder whose payload is two plain strings, data and datas. It has the same two-spelling
 * success flag as BaseBean but does not extend it.
 */
package com.bridarex.baselib.bean;

/**
 * @Description  data部分是字符串时的返回参数实体类
 */
public class BaseDataBean {
    private String msg;
    private String data;
    /**
     * Kept apart from data and has no setter.
     */
    private String datas;
    private int is_succcess, is_success;




    public String getData() {
        return data;
    }
    public String getDatas() {
        return datas;
    }
    public int getIs_success() {
        // Same rule as BaseBean: a nonzero is_succcess wins; otherwise is_success is returned.
        return is_succcess == 0 ? is_success : is_succcess;
    }
    public String getMsg() {
        return msg;
    }


    public void setData(String data) {
        this.data = data;
    }

    public void setIs_success(int is_success) {
        this.is_success = is_success;
    }

}
