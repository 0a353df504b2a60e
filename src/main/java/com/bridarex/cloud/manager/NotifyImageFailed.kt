/*
 * Reports an image failure by invoking the supplied failure callback directly.
 */
package com.bridarex.cloud.manager

internal fun notifyImageFailed(onFailed: () -> Unit) {
    onFailed()
}
