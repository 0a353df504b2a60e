/*
 * Holds one int, is_success, behind a getter only; if never set it reads as 0.
 */
package com.bridarex.babypro.bean;

public class UpdateBean {
    private int is_success;

    public int getIs_success() {
        return is_success;
    }
}
