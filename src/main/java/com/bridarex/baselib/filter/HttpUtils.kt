/*
 * Declares four native routines from libImageDecrypt, each returning a String; none is
 * synchronized, so calls from several threads can be in native code at the same time.
 */
package com.bridarex.baselib.filter

/**
 * 网络工具类（native实现）
 */
object HttpUtils {
    init {
        try {
            System.loadLibrary("ImageDecrypt")
        } catch (e: UnsatisfiedLinkError) {
            "loadLibrary(libImageDecrypt),${e.message}"
        }
    }

    external fun postBody(body: String, mode: Int): String

    /** 获取请求体 */
    external fun getBody(key: String, data: String, appCode: String): String

    /** 获取腾讯密钥 */
    external fun getTencentKey(): String

    /** 云存储配置信息 */
    external fun ossInfo(key: String): String
}
