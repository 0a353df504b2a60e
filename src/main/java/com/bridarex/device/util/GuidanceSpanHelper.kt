/*
 * Fills guidanceClickView with a gray lead-in text followed by an underlined link in the app
 * color; tapping the link opens the built-in guide page when isBsc164 is true, or a fixed web page
 * otherwise.
 */
package com.bridarex.device.util

import android.content.Context
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.device.R
import com.bridarex.device.x5web.X5WebLauncher

object GuidanceSpanHelper {
    fun bind(context: Context, view: View, isBsc164: Boolean = false) {
        val guidanceClickView: TextView = view.findViewById(R.id.guidanceClickView)
        SpanUtils.with(guidanceClickView).append(context.getString(R.string.device_install_guidance_1))
            .setForegroundColor(context.getColor(R.color.basis_gray_2))
            .append(context.getString(R.string.babypro2_face_check_tips))
            .setClickSpan(context.getColor(R.color.app_color), true) { view ->
                if (isBsc164) {
                    X5WebLauncher.openGuidePage(context)
                } else {
                    X5WebLauncher.openUrl(context, "https://www.vendor.example/app-guide/gimbal-follow.html")
                }
            }
            .create()
    }
}
