/*
 * Decodes Base64 with Android's codec and encodes through a native routine from libImageDecrypt,
 * which the initializer loads when the object is first used.
 */
package com.bridarex.baselib.filter

import android.util.Base64

/**
 * Base64编码/解码
 */
object B64Codec {
    init {
        try {
            System.loadLibrary("ImageDecrypt")
        } catch (e: UnsatisfiedLinkError) {
            "loadLibrary(libImageDecrypt),${e.message}"
        }
    }

    fun decodeBase64(input: String?): ByteArray {
        // 输入为空或解码失败时返回空数组
        return input?.takeIf { it.isNotEmpty() }?.let {
            try {
                Base64.decode(it, Base64.DEFAULT)
            } catch (e: Exception) {
                ByteArray(0)
            }
        } ?: ByteArray(0)
    }

    /** 编码（安全版本，避免空指针） */
    @JvmStatic
    fun encodeSafe(input: String?): String {
        // Null or empty input returns an empty string without reaching native code, and a null
        // native result also becomes an empty string.
        return if (input.isNullOrEmpty()) "" else encode(input).orEmpty()
    }

    /** 编码（native实现） */
    private external fun encode(data: String): String?

}
