/*
 * Reports a failed phone lookup by simply invoking the supplied failure callback.
 */
package com.bridarex.vip.http

fun getPhoneByUserIdsFailure(onFailed: () -> Unit) {
    onFailed.invoke()
}
