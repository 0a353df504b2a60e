/*
 * Passes the encrypted path straight to onComplete as the result.
 */
package com.bridarex.cloud.manager

private fun handleDecryptionComplete(
    onComplete: (String) -> Unit,
    encryptPath: String,
) {
    onComplete(encryptPath)
}
