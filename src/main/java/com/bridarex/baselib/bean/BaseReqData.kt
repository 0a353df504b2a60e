/*
 * Request base whose timestamp is set in epoch milliseconds when the instance is constructed.
 */
package com.bridarex.baselib.bean

open class BaseReqData {
    val timestamp = System.currentTimeMillis()
}
