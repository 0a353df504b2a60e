/*
 * One synchronized native routine from libImageDecrypt; @JvmStatic lets Java call it on the class,
 * and its key may be null.
 */
package com.bridarex.baselib.filter

object ImageDecrypt {
    init {
        try {
            System.loadLibrary("ImageDecrypt")
        } catch (e: UnsatisfiedLinkError) {
            "loadLibrary(libImageDecrypt),${e.message}"
        }
    }

    @JvmStatic
    @Synchronized
    external fun decryptFile(srcPath: String, destPath: String, type:Int, key: ByteArray?): Int
}
