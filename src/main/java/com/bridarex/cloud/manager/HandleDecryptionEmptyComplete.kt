/*
 * Reports completion with an empty string, so callers receive no path.
 */
package com.bridarex.cloud.manager

private fun handleDecryptionEmptyComplete(onComplete: (String) -> Unit) {
    onComplete("")
}
