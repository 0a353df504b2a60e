/*
 * Hosts two setting pages in a ViewPager2 kept in step with a two-button RadioGroup of titles. The
 * pages list backs the adapter. initViews rebuilds it, reusing fragments the pager restored under
 * the tags "f0" and "f1". Intent extras carrying the device name and permission status go to the
 * basis page. When the screen closes, that page builds the result intent, and activity results are
 * forwarded to it.
 */
package com.bridarex.baby2plus.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.fragment.Baby2PlusBasisSettingFragment
import com.bridarex.baby2plus.fragment.SmartSettingFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.SpUtils

class Baby2PlusSettingActivity : BaseActivity2() {

    private inner class PageChangeListener : ViewPager2.OnPageChangeCallback() {

        /**
         * Position 0 checks the basis title and any other position checks the smart title. The
         * checked-change listener then asks for the page already showing.
         */
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            titleGroup?.check(if (position == 0) R.id.basisButton else R.id.smartButton);
        }
    }

    private var basisFragment: Baby2PlusBasisSettingFragment? = null
    private var smartFragment: SmartSettingFragment? = null
    private var viewPager: ViewPager2? = null
    private var titleGroup: RadioGroup? = null
    /**
     * Stays 0, and deviceName stays empty, when the intent has no extras.
     */
    private var permissionStatus: Int = 0;
    /**
     * List order is the adapter position: index 0 is the basis page and index 1 is the smart page.
     */
    private var pages: MutableList<Fragment> = ArrayList<Fragment>()
    private var deviceName: String = ""
    private val pageChangeListener = PageChangeListener()

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_setting
    }

    override fun onPostInit() {
        super.onPostInit()
        Baby2PlusApp.addActivity(this)
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        val guid = SpUtils.getString(this, "baby2plus_setting_guid")
        // A missing or empty guide flag gives a 30% transparent black status bar; any stored value
        // gives white.
        val statusRs = if (TextUtils.isEmpty(guid)) R.color.black_transparent_30 else R.color.white
        ImmersionBar.with(this)
            .statusBarColor(statusRs)
            .statusBarDarkFont(true)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<ImageView>(R.id.titleBack).setOnClickListener { onBackClick(it) }
    }

    private fun clearFragments() {
        pages.forEach {
            // commitAllowingStateLoss lets removal run even after state has been saved, as can
            // happen in onDestroy.
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        pages.clear()
    }

    override fun initViews() {
        // Fragments restored by the pager adapter after recreation are reused as the pages.
        val restoredBasis = (supportFragmentManager.findFragmentByTag("f0") as? Baby2PlusBasisSettingFragment)?.takeIf { it !in pages }
        // takeIf skips a restored fragment that is already in pages, so a second initViews builds
        // fresh fragments instead of reusing ones clearFragments is about to remove.
        val restoredSmart = (supportFragmentManager.findFragmentByTag("f1") as? SmartSettingFragment)?.takeIf { it !in pages }
        clearFragments()
        basisFragment = restoredBasis ?: Baby2PlusBasisSettingFragment()
        smartFragment = restoredSmart ?: SmartSettingFragment()
        viewPager = findViewById<ViewPager2>(R.id.viewPager)
        titleGroup = findViewById(R.id.titleGroup)
        intent?.extras?.apply {
            deviceName = getString("deviceName", "");
            permissionStatus = getInt("permissionStatus", 0);
        }
        basisFragment?.setDeviceInfo(deviceName, permissionStatus)
        // The guide view is the group's second child, the smart title button.
        basisFragment?.setGuideView(titleGroup?.getChildAt(1))
        basisFragment?.also { pages.add(it) }
        smartFragment?.also { pages.add(it) }
        // The adapter reads pages directly, so both pages must be added before the adapter is set.
        val adapter = FragmentAdapter(this)
        viewPager?.adapter = adapter
        titleGroup?.apply {
            // A page swipe checks a button, and the button moves the pager. RadioGroup ignores a
            // check of the id it already holds, so the two listeners do not loop.
            setOnCheckedChangeListener { _, checkId ->
                if (checkId == R.id.basisButton) {
                    viewPager?.setCurrentItem(0, true)
                } else if (checkId == R.id.smartButton) {
                    viewPager?.setCurrentItem(1, true)
                }
            }
        }
        viewPager?.registerOnPageChangeCallback(pageChangeListener)
    }

    private fun onBackClick(view: View?) {
        finish()
    }

    inner class FragmentAdapter(
        fm: AppCompatActivity
    ) : FragmentStateAdapter(fm) {

        override fun createFragment(position: Int): Fragment {
            // Returns the activity's own instances, so basisFragment is the same object the pager
            // shows.
            return pages[position]
        }

        override fun getItemCount(): Int {
            return pages.size
        }
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
    }

    override fun finish() {
        // A result is set only if pages exist and the basis page is not hidden. A null intent
        // leaves the result unset.
        if(pages.isNotEmpty() && basisFragment?.isHidden == false) {
            val result = basisFragment?.buildResultIntent()
            if (result != null) {
                setResult(Activity.RESULT_OK, result)
            }
        }
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        basisFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("deviceName", deviceName)
        outState.putInt("permissionStatus", permissionStatus)
    }

    override fun onDestroy() {
        // The callback is unregistered and the fragments are removed before super.onDestroy tears
        // the activity down.
        viewPager?.unregisterOnPageChangeCallback(pageChangeListener)
        clearFragments()
        super.onDestroy()
    }
}
