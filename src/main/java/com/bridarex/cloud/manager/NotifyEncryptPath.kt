/*
 * Passes an encrypted file path unchanged to the completion callback.
 */
package com.bridarex.cloud.manager

internal fun notifyEncryptPath(onComplete: (String) -> Unit, encryptPath: String) {
    onComplete(encryptPath)
}
