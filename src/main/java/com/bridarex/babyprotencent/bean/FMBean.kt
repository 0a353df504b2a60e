/*
 * Holds one FM entry's id, title, image path, details and voice path, all nullable.
 */
package com.bridarex.babyprotencent.bean

import com.bridarex.baselib.bean.BaseBean

class FMBean : BaseBean() {
    val fmId: String? = null
    val title: String? = null
    val imgPath: String? = null
    val details: String? = null
    val fmVoicePaht: String? = null
}
