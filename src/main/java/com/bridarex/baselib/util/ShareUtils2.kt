package com.bridarex.baselib.util

import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Shares a saved picture or video to WeChat (scene 1 a chat, 2 Moments) through the system share
 * sheet: the file goes as a content URI of the app's FileProvider, and WeChat, when it is
 * installed, takes it from there and lets the user pick the chat or Moments.
 */
object ShareUtils2 {

    @JvmStatic
    fun shareImage(context: Context, file: File, scene: Int) = share(context, file, "image/*")

    @JvmStatic
    fun shareVideo(context: Context, file: File, scene: Int) = share(context, file, "video/*")

    /** Shares a video through the system share sheet, under the given title. */
    @JvmStatic
    fun shareVideo(context: Context, path: String, title: String) = share(context, File(path), "video/*", title)

    private fun share(context: Context, file: File, type: String, title: String? = null) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(type)
            .putExtra(Intent.EXTRA_STREAM, ShareUtils.getFileUri(context, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, title))
    }
}
