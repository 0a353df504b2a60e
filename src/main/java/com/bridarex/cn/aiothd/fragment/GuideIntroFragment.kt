package com.bridarex.cn.aiothd.fragment

import android.view.View
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.cn.aiothd.R

/**
 * The first page of the guide after a Tencent camera is bound: what the camera does. Next turns
 * GuideActivity's pager to the following page.
 */
class GuideIntroFragment : BaseDialogFragment() {

    override fun getContentView(): View {
        val view = View.inflate(mActivity, R.layout.fragment_guide, null)
        view.findViewById<ImageView>(R.id.guideImg).setImageResource(R.drawable.baby_guide_intro)
        view.findViewById<View>(R.id.tv_next).setOnClickListener {
            mActivity.findViewById<ViewPager2>(R.id.viewpager).currentItem += 1
        }
        return view
    }
}
