/*
 * Common response envelope holding an error code, a message and a success flag that may arrive
 * under either of two spellings; response beans extend it to add their data.
 */
package com.bridarex.baselib.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {
    public String errorCode;
    private String msg;
    /** 0 no , 1 yes*/
    private int is_succcess, is_success;


    public String getErrorCode() {
        return errorCode;
    }
    public int getIs_success() {
        // Prefers is_succcess when it is nonzero and otherwise falls back to is_success. With
        // is_succcess 0 and is_success 1 the result is 1; with is_succcess 1 it is 1 whatever
        // is_success holds.
        return is_succcess == 0 ? is_success : is_succcess;
    }
    public String getMessage() {
        return msg;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    /**
     * Writes only is_success, so a nonzero is_succcess still overrides the value set here.
     */
    public void setIs_success(int is_success) {
        this.is_success = is_success;
    }
    public void setMessage(String msg) {
        this.msg = msg;
    }
}
