/*
 * Carries a single int flag that reads 0 when never set.
 */
package com.landador.obvera.bean;

public class UpdateBean {
    private int is_success;

    public int getIs_success() {
        return is_success;
    }
}
