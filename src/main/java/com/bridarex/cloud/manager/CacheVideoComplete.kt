/*
 * Hands the downloaded video path to onComplete on the caller's context.
 */
package com.bridarex.cloud.manager

suspend fun cacheVideoComplete(onComplete: (String) -> Unit, videoFileSavePath: String) {
    onComplete.invoke(videoFileSavePath)
}
