/*
 * Wraps one integer success flag, read through its only getter.
 */
package com.bridarex.babypro2.bean;

public class UpdateBean {

    private int is_success;

    public int getIs_success() {
        return is_success;
    }
}
