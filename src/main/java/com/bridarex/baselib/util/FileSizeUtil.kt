package com.bridarex.baselib.util

import java.io.File

/**
 * The size of a file, or of a folder with everything in it, in the unit asked for: 1 bytes,
 * 2 KB, 3 MB, 4 GB. A missing path has size 0.
 */
object FileSizeUtil {

    @JvmStatic
    fun getFileSize(path: String?, unit: Int): Double {
        if (path == null) return 0.0
        val bytes = sizeOf(File(path)).toDouble()
        return when (unit) {
            2 -> bytes / 1024
            3 -> bytes / (1024 * 1024)
            4 -> bytes / (1024 * 1024 * 1024)
            else -> bytes
        }
    }

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()
}
