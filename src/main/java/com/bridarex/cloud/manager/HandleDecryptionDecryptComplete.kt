/*
 * Forwards the decrypted file path unchanged to onComplete as the result.
 */
package com.bridarex.cloud.manager

private fun handleDecryptionDecryptComplete(
    onComplete: (String) -> Unit,
    decryptPath: String,
) {
    onComplete(decryptPath)
}
