/*
 * Wraps a nullable list of FMListDetailBean entries; the list and every entry field can be set
 * only from inside their own class.
 */
package com.bridarex.baby3.bean

import com.bridarex.baselib.bean.BaseBean

/**
 * 时光伴侣列表
 * @packageName com.bridarex.baby3.bean
 */
class FMListBean : BaseBean() {
    var data: MutableList<FMListDetailBean>? = null
        private set



    /**
     * One list entry: voiceDuration defaults to 0 while every string field starts as null.
     */
    class FMListDetailBean {
        var fmId: String? = null
            private set
        var voiceDuration: Int = 0
            private set
        var voiceDetails: String? = null
            private set
        var voiceId: String? = null
            private set
        var voiceImgPath: String? = null
            private set
        var voiceName: String? = null
            private set
    }
}
