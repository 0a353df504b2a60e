/*
 * Shows two setting tabs in a ViewPager2 kept in step with a RadioGroup: checking a button scrolls
 * the pager, and a page change checks the matching button. initViews reuses fragments the fragment
 * manager already holds or creates new ones, gives the basis fragment the device name and
 * permission status from the intent extras, and fills the list the adapter reads. On finish the
 * basis fragment's result intent, when present, is returned as RESULT_OK, and activity results are
 * forwarded to that fragment.
 */
package com.bridarex.baby3.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baby3.fragment.Baby3BasisSettingFragment
import com.bridarex.baby3.fragment.SmartSettingFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.SpUtils
// 设置界面
class Baby3SettingActivity : BaseActivity2() {

    private var basisFragment: Baby3BasisSettingFragment? = null

    private var smartFragment: SmartSettingFragment? = null

    private var viewPager: ViewPager2? = null

    private var titleGroup: RadioGroup? = null

    private var permissionStatus = 0

    /**
     * Backs SettingPagerAdapter; index 0 is the basis fragment and index 1 the smart fragment, in
     * the order initViews adds them.
     */
    private val fragments: MutableList<Fragment> = mutableListOf()

    private var deviceName = ""

    override fun getLayoutId(): Int = R.layout.baby3_activity_setting

    override fun initView() {
        super.initView()
        findViewById<ImageView>(R.id.titleBack).setOnClickListener {
            finish()
        }
    }

    override fun initData() {
        super.initData()
        Baby3App.addActivity(this)
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        val textId = SpUtils.getString(this, "baby3_setting_guid")
        // The status bar is translucent black when the stored guide string is null or empty, and
        // white once it holds any value.
        ImmersionBar.with(this).statusBarColor(
            if (textId.isNullOrEmpty()) R.color.black_transparent_30 else R.color.white)
            .statusBarDarkFont(true).init()
    }

    private fun removeAllFragments() {
        for (fragment in fragments) {
            // commitAllowingStateLoss lets removal run from onDestroy after state has been saved,
            // where a plain commit would throw IllegalStateException.
            supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        fragments.clear()
    }

    override fun initViews() {
        removeAllFragments()
        // Reusing an instance already held by the fragment manager avoids a second copy after the
        // activity is recreated.
        basisFragment = supportFragmentManager.fragments
            .filterIsInstance<Baby3BasisSettingFragment>().firstOrNull() ?: Baby3BasisSettingFragment()
        smartFragment = supportFragmentManager.fragments
            .filterIsInstance<SmartSettingFragment>().firstOrNull() ?: SmartSettingFragment()
        viewPager = findViewById<ViewPager2>(R.id.viewPager)
        titleGroup = findViewById<RadioGroup>(R.id.titleGroup)
        // Without extras, deviceName stays "" and permissionStatus stays 0.
        if (intent != null) {
            val bundle = intent.extras
            bundle?.let {
                deviceName = it.getString("deviceName") ?: ""
                permissionStatus = it.getInt("permissionStatus", 0)
            }
        }
        basisFragment?.setDeviceNameAndSceneType(deviceName, permissionStatus)
        // Passes the RadioGroup's second child, or null if it has fewer children.
        basisFragment?.setSmartGuideView(titleGroup?.getChildAt(1))
        basisFragment?.let { fragments.add(it) }
        smartFragment?.let { fragments.add(it) }
        val adapter = SettingPagerAdapter(this)
        viewPager?.adapter = adapter
        titleGroup?.setOnCheckedChangeListener { _, checkedId ->
            onTitleChecked(checkedId)
        }
        viewPager?.registerOnPageChangeCallback(pageChangeCallback)
    }

    private fun onTitleChecked(checkedId: Int) {
        if (checkedId == R.id.basisButton) {
            //基础设置
            viewPager?.setCurrentItem(0, true)
        } else if (checkedId == R.id.smartButton) {
            //智能设置
            viewPager?.setCurrentItem(1, true)
        }
    }

    override fun finish() {
        // A result is set only when the list is filled and the basis fragment is visible; a null
        // intent leaves the default RESULT_CANCELED.
        if (fragments.isNotEmpty() && basisFragment?.isHidden == false) {
            val intent = basisFragment?.buildResultIntent()
            if (intent != null) {
                setResult(Activity.RESULT_OK, intent)
            }
        }
        super.finish()
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
    }

    override fun onDestroy() {
        viewPager?.unregisterOnPageChangeCallback(pageChangeCallback)
        removeAllFragments()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("deviceName", deviceName)
        outState.putInt("permissionStatus", permissionStatus)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded, whatever its request code.
        basisFragment?.onActivityResult(requestCode, resultCode, data)
    }

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Any position other than 0 checks the smart button.
            titleGroup?.check(if (position == 0) R.id.basisButton else R.id.smartButton)
        }
    }

    inner class SettingPagerAdapter(fm: AppCompatActivity): FragmentStateAdapter(fm) {

        /**
         * Returns the instance held in the list instead of building a new one.
         */
        override fun createFragment(position: Int): Fragment = fragments[position]

        override fun getItemCount(): Int = fragments.size
    }
}
