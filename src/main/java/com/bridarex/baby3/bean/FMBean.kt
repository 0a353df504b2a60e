/*
 * Holds five nullable string fields that describe one item; each can be read anywhere but set only
 * inside the class.
 */
package com.bridarex.baby3.bean

import com.bridarex.baselib.bean.BaseBean

/**
 * @packageName com.bridarex.baby3.bean
 */
class FMBean : BaseBean() {
    var imgPath: String? = null
        private set
    var title: String? = null
        private set
    var details: String? = null
        private set
    var fmId: String? = null
        private set
    var fmVoicePaht: String? = null
        private set
}
