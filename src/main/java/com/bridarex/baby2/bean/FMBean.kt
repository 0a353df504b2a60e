/*
 * Carries an item's id, title, details and two path strings; private setters make every field
 * read-only outside.
 */
package com.bridarex.baby2.bean

import com.bridarex.baselib.bean.BaseBean

class FMBean : BaseBean() {
    var details: String? = null
        private set
    var fmId: String? = null
        private set
    var imgPath: String? = null
        private set
    var title: String? = null
        private set
    var fmVoicePaht: String? = null
        private set
}
