/*
 * Invokes the failure callback passed in by encryptVideoThumbTask.
 */
package com.bridarex.cloud.manager

fun encryptVideoThumbFailed(onFailed: () -> Unit) {
    onFailed()
}
