/*
 * Closes a resource if present; a close failure propagates, or, when an error already exists, is
 * only added to it as suppressed.
 */
package util

object Closeables {
    fun closeAndRethrow(closeable: AutoCloseable?, error: Throwable?) {
        closeable?.let { c ->
            if (error == null) {
                c.close()
            } else {
                try {
                    c.close()
                } catch (closeError: Throwable) {
                    error.addSuppressed(closeError)
                }
            }
        }
    }
}
