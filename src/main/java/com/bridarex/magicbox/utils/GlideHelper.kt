package com.bridarex.magicbox.utils

import android.app.Activity
import android.content.Context
import android.view.View
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

object GlideHelper {

    /**
     * 根据 Activity 创建 Glide RequestManager，
     */
    @JvmStatic
    fun glideWithActivity(activity: Activity?): RequestManager {
        // Glide rejects destroyed activities. Finishing or destroyed activities fall back to the
        // application context, tying the request to the app lifecycle.
        return if (activity == null) {
            // 如果 activity 为空，则用 context 初始化
            Glide.with(Utils.getApp())
        } else if (activity.isFinishing || activity.isDestroyed) {
            // Activity 正在销毁或已销毁，则用 context 初始化
            Glide.with(Utils.getApp())
        } else  Glide.with(activity)
    }

    /**
     * 根据 Context 创建 Glide RequestManager，
     *
     * @param context 上下文
     */
    @JvmStatic
    fun glideWithContext(context: Context?): RequestManager {

        return if (context == null)  Glide.with(Utils.getApp())
        else {
            // Activity contexts go through the finishing/destroyed check above.
            if (context is Activity) {
                glideWithActivity(context)
            } else {
                Glide.with(context)
            }
        }
    }

    /**
     * 根据 View 创建 Glide RequestManager，
     *
     * @param view 需要加载图片的 View
     */
    @JvmStatic
    fun glideWithView(view: View?): RequestManager {
        // A null view falls back to the application context.
        return glideWithContext(view?.context)
    }
}
