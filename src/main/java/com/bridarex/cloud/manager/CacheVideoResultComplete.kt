/*
 * Hands a cached video path to onComplete on the caller's context.
 */
package com.bridarex.cloud.manager

suspend fun cacheVideoResultComplete(onComplete: (String) -> Unit, cachePath: String) {
    onComplete.invoke(cachePath)
}
