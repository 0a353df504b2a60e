/*
 * Holds one integer success flag, readable anywhere but assignable only inside the class.
 */
package com.bridarex.baby2plus.bean

class UpdateBean {
    var is_success: Int = 0
        private set
}
