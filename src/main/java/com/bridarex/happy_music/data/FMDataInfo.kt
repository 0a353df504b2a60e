/*
 * Extends BaseBean with five nullable strings that all start null; their setters are private, so
 * code outside the class can only read them.
 */
package com.bridarex.happy_music.data

import com.bridarex.baselib.bean.BaseBean

class FMDataInfo : BaseBean() {
    var title: String? = null
        private set
    var fmId: String? = null
        private set
    var imgPath: String? = null
        private set
    var details: String? = null
        private set
    var fmVoicePaht: String? = null
        private set
}
