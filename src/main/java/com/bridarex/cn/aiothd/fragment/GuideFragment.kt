package com.bridarex.cn.aiothd.fragment

import android.view.View
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.cn.aiothd.R

/**
 * The guide page on using the camera just bound. flag (FLAG_AROUT) picks the picture the same way
 * BabyGuideFenceFragment does; Next turns GuideActivity's pager to the fence page.
 */
class GuideFragment(val flag: String) : BaseDialogFragment() {

    override fun getContentView(): View {
        val view = View.inflate(mActivity, R.layout.fragment_guide, null)
        val tencent = flag in listOf("BABY2", "FLAG_BABY2", "5d9da380dabbcf81130925", "5d9da380dabbcf8ea34343", "BABY4_TENCENT")
        view.findViewById<ImageView>(R.id.guideImg).setImageResource(if (tencent) R.drawable.baby_guide3 else R.drawable.baby_guide)
        view.findViewById<View>(R.id.tv_next).setOnClickListener {
            mActivity.findViewById<ViewPager2>(R.id.viewpager).currentItem += 1
        }
        return view
    }
}
