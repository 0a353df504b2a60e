/*
 * Holds an integer success flag that starts at zero and can be assigned only inside this class.
 */
package com.bridarex.baby2.bean

class UpdateBean {
    var is_success = 0
        private set

}
