/*
 * Hosts a basic and a smart settings page in a ViewPager2, with a RadioGroup acting as tabs that
 * stay in sync both ways. Checking a button scrolls the pager, and selecting a page checks the
 * matching button. initFragments reuses fragments the FragmentManager already holds, passes the
 * device values from the intent extras to the basic page, and builds the pager over the fragments
 * list. The basic page supplies the result on finish and receives forwarded activity results.
 */
package com.bridarex.baby2new.activity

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
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baby2new.fragment.Baby2NewBasisSettingFragment
import com.bridarex.baby2new.fragment.SmartSettingFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.SpUtils

class Baby2NewSettingActivity : BaseActivity2() {

    private var basisFragment: Baby2NewBasisSettingFragment? = null
    private var smartFragment: SmartSettingFragment? = null
    private var viewPager: ViewPager2? = null
    private var titleGroup: RadioGroup? = null
    /**
     * Index 0 is the basic page and 1 the smart page, matching the tab handling in
     * PageChangeListener and the RadioGroup listener.
     */
    private val fragments = mutableListOf<Fragment>()
    private var deviceName: String? = ""
    private var permissionStatus = 0
    private val pageChangeListener = PageChangeListener()

    /**
     * createFragment hands back the existing instances from fragments, so the pager needs that
     * list to stay filled while it is shown.
     */
    inner class FragmentsAdapter(fm: AppCompatActivity) : FragmentStateAdapter(fm) {
        override fun createFragment(position: Int): Fragment = fragments[position]

        override fun getItemCount(): Int = fragments.size
    }

    /**
     * Position 0 checks the basic tab, and any other position checks the smart tab.
     */
    inner class PageChangeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            titleGroup?.check(if (position == 0) R.id.basisButton else R.id.smartButton)
        }
    }

    override fun getLayoutId(): Int = R.layout.baby2new_activity_setting

    override fun onPostInit() {
        super.onPostInit()
        Baby2NewApp.addActivity(this)
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        // The status bar is white when a non-empty value is stored under baby2new_setting_guid,
        // and black_transparent_30 otherwise.
        val hasGuid = SpUtils.getString(this, "baby2new_setting_guid").isNullOrEmpty().not()
        val statusColor = if (hasGuid) R.color.white else R.color.black_transparent_30
        ImmersionBar.with(this)
            .statusBarColor(statusColor)
            .statusBarDarkFont(true)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<ImageView>(R.id.titleBack).setOnClickListener { onBackClick(this, it) }
        initFragments()
    }

    /**
     * commitAllowingStateLoss lets this run after state is saved, as it can in onDestroy, without
     * throwing.
     */
    private fun clearFragments() {
        for (fragment in fragments) {
            supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        fragments.clear()
    }

    /**
     * After recreation the FragmentManager may already hold restored pages. filterIsInstance picks
     * the first of each type, so a new fragment is built only when none exists. The defaults ""
     * and 0 stay in place when the intent has no extras.
     */
    private fun initFragments() {
        clearFragments()
        basisFragment = supportFragmentManager.fragments
            .filterIsInstance<Baby2NewBasisSettingFragment>().firstOrNull() ?: Baby2NewBasisSettingFragment()
        smartFragment = supportFragmentManager.fragments
            .filterIsInstance<SmartSettingFragment>().firstOrNull() ?: SmartSettingFragment()
        viewPager = findViewById(R.id.viewPager)
        titleGroup = findViewById(R.id.titleGroup)
        intent?.extras?.let {
            deviceName = it.getString("deviceName", "")
            permissionStatus = it.getInt("permissionStatus", 0)
        }
        basisFragment?.setDeviceInfo(deviceName ?: "", permissionStatus)
        // Child 1 of titleGroup, the smart tab button, is handed to the basic page.
        basisFragment?.setSmartView(titleGroup!!.getChildAt(1))
        basisFragment?.let { fragments.add(it) }
        smartFragment?.let { fragments.add(it) }
        viewPager?.adapter = FragmentsAdapter(this)
        titleGroup?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.basisButton -> viewPager?.setCurrentItem(0, true)
                R.id.smartButton -> viewPager?.setCurrentItem(1, true)
            }
        }
        viewPager?.registerOnPageChangeCallback(pageChangeListener)
    }

    /**
     * A result is set only when the basic page exists, is not hidden and returns a non-null
     * intent.
     */
    override fun finish() {
        if (fragments.isNotEmpty() && basisFragment != null && !basisFragment!!.isHidden) {
            basisFragment?.buildResultIntent()?.let { setResult(RESULT_OK, it) }
        }
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        basisFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        viewPager?.unregisterOnPageChangeCallback(pageChangeListener)
        clearFragments()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("deviceName", deviceName)
        outState.putInt("permissionStatus", permissionStatus)
    }

    companion object {
        private fun onBackClick(view: Baby2NewSettingActivity?, v: View?) {
            view!!.finish()
        }
    }
}
