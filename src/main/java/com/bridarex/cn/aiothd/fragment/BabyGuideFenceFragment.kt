/*
 * Supplies the content view for a dialog that shows one guide image and a next button. The image
 * is picked from the constructor flag when the view is built. The button restarts MainActivity
 * with clear-top and passes an action of refresh in the bundle.
 */
package com.bridarex.cn.aiothd.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.activity.MainActivity

class BabyGuideFenceFragment(val flag: String) : BaseDialogFragment() {

    override fun getContentView(): View {

        val view = View.inflate(mActivity, R.layout.fragment_baby_guide_fence, null)
        val img = view.findViewById<View>(R.id.tipsImg) as ImageView
        // Only these five exact, case-sensitive flag values pick the third guide image; any other
        // flag shows the default image.
        if ("BABY2" == flag || "FLAG_BABY2" == flag || "5d9da380dabbcf81130925" == flag
                || "5d9da380dabbcf8ea34343" == flag || "BABY4_TENCENT" == flag) {

            GlideProvider.getRequestManager(mActivity)?.load(R.drawable.baby_guide_fence3)?.into(img)
        }else{
            GlideProvider.getRequestManager(mActivity)?.load(R.drawable.baby_guide_fence)?.into(img)
        }
        val bundle = Bundle()
        bundle.putString("action", "refresh")
        val next = view.findViewById<View>(R.id.tv_next)
        next.setOnClickListener {
            ActivityNavigator.startActivityClearTop(mActivity, MainActivity::class.java, bundle)

        }
        return view
    }
}
