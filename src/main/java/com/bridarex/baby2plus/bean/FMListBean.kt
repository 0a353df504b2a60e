/*
 * Carries a nullable list of FMListDetailBean entries, each describing one voice within an FM
 * channel; all entry fields are read-only properties with defaults, so nothing in the shown code
 * changes them after construction.
 */
package com.bridarex.baby2plus.bean

import com.bridarex.baselib.bean.BaseBean

class FMListBean:BaseBean() {
    val data: List<FMListDetailBean>? = null

    class FMListDetailBean {
        /**
         *
         * 返回字段
         * fmId	string	fm频道id
         * voiceId	string	声音id
         * voiceName	string	声音名称
         * voiceDetails	string	声音详情
         * voiceImgPath	string	图片地址
         * voiceDuration	int	播放时长
         */
        val fmId: String? = null
        val voiceId: String? = null
        val voiceName: String? = null
        val voiceDetails: String? = null
        val voiceImgPath: String? = null
        /**
         * Inferred as a non-null Int from its default, so unlike the string fields it holds 0
         * rather than null until assigned.
         */
        val voiceDuration = 0
    }
}
