/*
 * Describes one FM item as five nullable strings, each held in a private read-only field and
 * exposed through its own getter; FMDateBean carries a list of these under data.
 */
package com.bridarex.baby2plus.bean

import com.bridarex.baselib.bean.BaseBean

class FMBean:BaseBean(){
    /**
     * 返回数据，fm id，fm 标题，fm 详情， 音频路径， 图片路径。
     */
    private val fmId: String? = null
    fun getFmId(): String? {
        return fmId
    }

    private val title: String? = null
    fun getTitle(): String? {
        return title
    }

    private val details: String? = null
    fun getDetails(): String? {
        return details
    }

    private val fmVoicePaht: String? = null
    fun getFmVoicePaht(): String? {
        return fmVoicePaht
    }

    private val imgPath: String? = null
    fun getImgPath(): String? {
        return imgPath
    }
}
