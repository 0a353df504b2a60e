/*
 * Hosts two settings pages, basic and smart, in a ViewPager2 and keeps it in step with a
 * RadioGroup of page titles in both directions. initViews reuses any page fragments the fragment
 * manager already holds, or creates new ones, and passes the device name and permission status
 * from the intent extras to the basic page. The basic page also receives activity results and a
 * guide anchor view, and on finish supplies the result returned to the caller. onDestroy removes
 * the page-change callback and the fragments that initViews added.
 */
package com.bridarex.baby4.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby4.fragment.Baby4BasisSettingFragment
import com.bridarex.baby4.fragment.Baby4SmartSettingFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.SpUtils

class Baby4SettingActivity : BaseActivity2() {

    /**
     * The only page that gets camera info, the guide anchor and forwarded activity results, and
     * the source of the result intent on finish.
     */
    private var basisFragment: Baby4BasisSettingFragment? = null
    private var smartFragment: Baby4SmartSettingFragment? = null

    private var viewPager: ViewPager2? = null
    private var titleGroup: RadioGroup? = null
    /**
     * Stays 0 when the launching intent carries no "permissionStatus" extra.
     */
    private var permissionStatus = 0
    /**
     * Shared backing list for SettingPagerAdapter: index 0 is the basic page and index 1 the smart
     * page, which matches the radio-to-page mapping in initViews.
     */
    private val fragments = ArrayList<Fragment>()
    private var deviceName = ""

    override fun getLayoutId(): Int {
        return R.layout.baby4_activity_setting
    }

    override fun onPostInit() {
        super.onPostInit()
        Baby4App.addActivity(this)
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        // A missing or empty "baby4_setting_guid" preference gives a 30% black transparent status
        // bar, otherwise white; the font is dark in both cases.
        val statusBarColor =
            if (SpUtils.getString(this, "baby4_setting_guid").isNullOrEmpty())
                R.color.black_transparent_30 else R.color.white
        ImmersionBar.with(this).statusBarColor(statusBarColor).statusBarDarkFont(true).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()

        findViewById<ImageView>(R.id.titleBack).setOnClickListener { onBackClick(it) }
    }

    override fun finish() {
        // A RESULT_OK intent is returned only after the pages were built and while the basic
        // fragment is not hidden; otherwise no result is set here.
        if (fragments.isNotEmpty() && basisFragment?.isHidden == false) {
            basisFragment?.buildResultIntent()?.let { setResult(Activity.RESULT_OK, it) }
        }
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the basic page receives forwarded results; the smart page never sees them.
        basisFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // This undoes the registration made at the end of initViews before the fragment list is
        // emptied.
        viewPager?.unregisterOnPageChangeCallback(pageChangeListener)
        clearFragments()
        super.onDestroy()
    }

    /**
     * createFragment hands back the existing instance held in fragments instead of building a new
     * one, so the page at position 0 is always basisFragment.
     */
    inner class SettingPagerAdapter(fm: AppCompatActivity) :
        FragmentStateAdapter(fm) {
        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }

        override fun getItemCount(): Int {
            return fragments.size
        }
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("deviceName", deviceName)
        outState.putInt("permissionStatus", permissionStatus)
    }

    private fun clearFragments() {
        // commitAllowingStateLoss is needed because this runs from onDestroy, after state may
        // already be saved, when a plain commit would throw.
        fragments.forEach { fragment ->
            supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        // With the list empty, getItemCount returns 0.
        fragments.clear()
    }

    override fun initViews() {
        // Emptying the list first keeps repeated calls from adding the pages twice.
        clearFragments()
        // Reusing an instance the fragment manager already restored, for example after recreation,
        // avoids a second copy of the page; a new one is made only when none is found.
        basisFragment = supportFragmentManager.fragments
            .filterIsInstance<Baby4BasisSettingFragment>().firstOrNull() ?: Baby4BasisSettingFragment()
        smartFragment = supportFragmentManager.fragments
            .filterIsInstance<Baby4SmartSettingFragment>().firstOrNull() ?: Baby4SmartSettingFragment()
        viewPager = findViewById(R.id.viewPager)
        titleGroup = findViewById(R.id.titleGroup)
        // Without extras, deviceName and permissionStatus keep their initial values.
        intent?.extras?.let {
            deviceName = it.getString("deviceName", "")
            permissionStatus = it.getInt("permissionStatus", 0)
        }
        basisFragment?.setCameraInfo(deviceName, permissionStatus)
        // The second child of titleGroup becomes the basic page's guide anchor; the !! throws if
        // the layout has no titleGroup.
        basisFragment?.setGuideAnchorView(titleGroup!!.getChildAt(1))
        basisFragment?.let { fragments.add(it) }
        smartFragment?.let { fragments.add(it) }

        val adapter = SettingPagerAdapter(this)
        viewPager?.adapter = adapter

        // Radio to page: basisButton selects page 0 and smartButton page 1, and any other id is
        // ignored.
        titleGroup?.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.basisButton) {
                viewPager?.setCurrentItem(0, true)
            } else if (checkedId == R.id.smartButton) {
                viewPager?.setCurrentItem(1, true)
            }
        }

        viewPager?.registerOnPageChangeCallback(pageChangeListener)
    }

    /**
     * Page to radio: position 0 checks basisButton and any other position checks smartButton,
     * mirroring the listener set in initViews.
     */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            titleGroup?.check(if (position == 0) R.id.basisButton else R.id.smartButton)
        }
    }

    fun onBackClick(view: View) {
        finish()
    }
}
