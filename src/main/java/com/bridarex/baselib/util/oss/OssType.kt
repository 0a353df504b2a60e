package com.bridarex.baselib.util.oss

/**
 * The kind of object a download is for.
 */
enum class OssType {
    PRINTER
}
