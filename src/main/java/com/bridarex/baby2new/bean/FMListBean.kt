/*
 * Carries a nullable list of FMListDetailBean entries, each with a voice id, name, details, image
 * path, fmId and duration.
 */
package com.bridarex.baby2new.bean

import com.bridarex.baselib.bean.BaseBean

class FMListBean : BaseBean() {
    var data: List<FMListDetailBean>? = null
        private set

    class FMListDetailBean {
        var voiceId: String? = null
            private set
        /**
         * Inferred as Int, so a missing duration reads as 0.
         */
        var voiceDuration = 0
            private set
        var voiceName: String? = null
            private set
        var voiceDetails: String? = null
            private set
        var voiceImgPath: String? = null
            private set
        var fmId: String? = null
            private set
    }
}
