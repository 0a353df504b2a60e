/*
 * Carries one read-only integer, is_success, initialised to 0.
 */
package com.bridarex.baby3.bean

class UpdateBean {
    val is_success = 0
}
