/*
 * Holds a nullable list of FMListDetailBean items, each describing one voice by id, name, image,
 * duration, FM id and details.
 */
package com.bridarex.babyprotencent.bean

import com.bridarex.baselib.bean.BaseBean

class FMListBean : BaseBean() {
    val data: List<FMListDetailBean>? = null

    class FMListDetailBean {
        val voiceId: String? = null
        val voiceName: String? = null
        val voiceImgPath: String? = null
        val voiceDuration = 0

        val fmId: String? = null
        val voiceDetails: String? = null
    }
}
