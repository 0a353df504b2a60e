package com.bridarex.smart_frame.utils

import com.blankj.utilcode.util.EncryptUtils
import java.io.File

/** The MD5 of a file's bytes in lower-case hex, as the album and voice uploads report it; "" for no file. */
object FileHashUtil {
    fun hash(file: File): String = EncryptUtils.encryptMD5File2String(file).lowercase()
}
