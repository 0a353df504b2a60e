/*
 * One synchronized native routine from libImageDecrypt; its key is non-null, and without
 * @JvmStatic Java reaches it through INSTANCE.
 */
package com.bridarex.baselib.filter

object ImageEncrypt {
    init {
        try {
            System.loadLibrary("ImageDecrypt")
        } catch (e: UnsatisfiedLinkError) {
            "loadLibrary(libImageDecrypt),${e.message}"
        }
    }

    @Synchronized
    external fun encryptFile(srcPath: String, destPath: String, key: ByteArray): Int
}
