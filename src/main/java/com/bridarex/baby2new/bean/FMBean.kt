/*
 * Holds one FM entry's title, fmId, details, image path and fmVoicePaht; all setters are private
 * and nothing here assigns them.
 */
package com.bridarex.baby2new.bean

import com.bridarex.baselib.bean.BaseBean

class FMBean : BaseBean() {
    var title: String? = null
        private set
    var fmId: String? = null
        private set
    var details: String? = null
        private set
    var imgPath: String? = null
        private set
    var fmVoicePaht: String? = null
        private set

}
