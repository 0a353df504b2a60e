/*
 * Exposes native routines from libImageDecrypt; all three methods are synchronized on the object,
 * so their native calls never overlap across threads.
 */
package com.bridarex.baselib.filter

object EncryptUtils {
    init {
        try {
            System.loadLibrary("ImageDecrypt")
        } catch (e: UnsatisfiedLinkError) {
            "loadLibrary(libImageDecrypt),${e.message}"
        }
    }

    @Synchronized
    external fun generatePassword(time: String, uri: String): String

    @Synchronized
    private external fun encrypt(str: String, tag: String): String

    @JvmStatic
    @Synchronized
    fun encryptIfEnabled(message: String, deviceId: String, isEncrypt: Boolean): String {
        // When isEncrypt is false the message comes back unchanged and no native code runs.
        return if (!isEncrypt) message else encrypt(message, deviceId)
    }
}
