package com.bridarex.device.util

import android.content.Context
import app.config.AppConstants
import com.bridarex.baselib.util.SpUtils

/** Where the signed-in user's time diary keeps its files. */
object StorageUtils {

    /** The user's folder: the album's date folders, with the capsule's material and video folders beside them. */
    fun getRootDir(context: Context): String = AppConstants.USER_DATA_ROOT + "/" + SpUtils.getString(context, "USERUID")
}
