/*
 * Holds one nullable string payload, exposed read-only through getData.
 */
package com.bridarex.baby2plus.bean

import com.bridarex.baselib.bean.BaseBean

class BindBeforeBean:BaseBean(){

    private val data: String? = null
    fun getData(): String? {
        return data
    }
}
