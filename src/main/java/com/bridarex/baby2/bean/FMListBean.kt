/*
 * Wraps a nullable list of FMListDetailBean entries, each tying an entry to an fmId with a name,
 * image path, details and integer duration; every setter is private, so outside code can only read
 * them.
 */
package com.bridarex.baby2.bean

import com.bridarex.baselib.bean.BaseBean

class FMListBean : BaseBean() {
    var data: List<FMListDetailBean>? = null
        private set

    class FMListDetailBean {
        var voiceDetails: String? = null
            private set
        var voiceDuration: Int = 0
            private set
        var voiceId: String? = null
            private set
        var fmId: String? = null
            private set
        var voiceImgPath: String? = null
            private set
        var voiceName: String? = null
            private set
    }
}
