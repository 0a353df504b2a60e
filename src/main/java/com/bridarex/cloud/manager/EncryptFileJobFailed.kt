/*
 * Runs the failure callback on the caller's context; it never suspends.
 */
package com.bridarex.cloud.manager

suspend fun encryptFileJobFailed(onFailed: () -> Unit) {
    onFailed.invoke()
}
