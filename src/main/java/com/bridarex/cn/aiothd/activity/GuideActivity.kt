/*
 * Builds the onboarding pages shown in a ViewPager2, choosing them from the FLAG_AROUT extra. An
 * intro page comes first only when the flag is in babyFlags. GuideFragment and
 * BabyGuideFenceFragment follow in every case and receive the flag.
 */
package com.bridarex.cn.aiothd.activity

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.fragment.BabyGuideFenceFragment
import com.bridarex.cn.aiothd.fragment.GuideFragment
import com.bridarex.cn.aiothd.fragment.GuideIntroFragment

/**
 * 用户引导界面
 */
class GuideActivity : BaseActivity2() {
    private val fragments = ArrayList<Fragment>()
        companion object {
        // Flags that get the extra intro page; matching is exact string equality.
        private val babyFlags = arrayListOf(
            "BABY2",
            "FLAG_BABY2",
            "5d9da380dabbcf8ea34343",
            "5d9da380dabbcf81130925",
            "BABY4_TENCENT"
        )
    }
    override fun getLayoutId(): Int = R.layout.activity_guide
    override fun initView() {
        super.initView()
        val viewPager: ViewPager2 = findViewById(R.id.viewpager)

        // Without extras the pager is left with no adapter.
        val bundle = intent.extras ?: return
        val flagAround = bundle.getString("FLAG_AROUT", "")

        if (babyFlags.contains(flagAround)) {
            fragments.add(GuideIntroFragment())
        }
        // getString with a "" default never returns null here, so the assertion holds.
        fragments.add(GuideFragment(flagAround!!))
        fragments.add(BabyGuideFenceFragment(flagAround))

        viewPager.adapter = object : FragmentStateAdapter(this) {
            // Returns the instances built above rather than new ones.
            override fun createFragment(position: Int): Fragment = fragments[position]
            override fun getItemCount(): Int = fragments.size
        }
    }

}
