/*
 * Carries a single integer success flag that defaults to zero.
 */
package com.bridarex.babyprotencent.bean

class UpdateBean {
    var is_success : Int = 0;
}
