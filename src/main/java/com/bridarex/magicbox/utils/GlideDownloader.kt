package com.bridarex.magicbox.utils

import android.content.Context
import android.os.Environment
import java.io.File

/** Saves a downloaded picture into the phone's pictures under fileName. */
object GlideDownloader {
    fun saveFile(context: Context, source: File, fileName: String): File? {
        if (!source.exists()) return null
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return null
        return runCatching { source.copyTo(File(dir, fileName), overwrite = true) }.getOrNull()
    }
}
