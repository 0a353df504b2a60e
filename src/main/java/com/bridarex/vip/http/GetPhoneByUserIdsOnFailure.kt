/*
 * Calls onFailed directly; nothing here actually suspends.
 */
package com.bridarex.vip.http

suspend fun getPhoneByUserIdsOnFailure (onFailed: () -> Unit) {
    onFailed()
}
