/*
 * Holds a single integer flag, is_success, defaulting to zero.
 */
package com.bridarex.baby2new.bean

class UpdateBean {
    val is_success: Int = 0

}
