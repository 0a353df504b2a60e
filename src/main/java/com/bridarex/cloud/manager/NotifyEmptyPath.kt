/*
 * Reports completion to the callback with an empty string instead of a path.
 */
package com.bridarex.cloud.manager

internal fun notifyEmptyPath(onComplete: (String) -> Unit) {
    onComplete("")
}
