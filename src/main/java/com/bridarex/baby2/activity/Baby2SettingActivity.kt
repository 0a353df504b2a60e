/*
 * Settings screen with two pages, basic and smart settings, held in a ViewPager2 whose position is
 * kept in step with a RadioGroup of tab buttons. setupPager reuses fragments the fragment manager
 * already holds or creates new ones, hands the basic fragment the device name and permission
 * status from the intent extras, and fills the fragments list that the adapter reads by index.
 * finish asks the basic fragment for a result Intent, and activity results are forwarded to it.
 */
package com.bridarex.baby2.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.fragment.Baby2BasisSettingFragment
import com.bridarex.baby2.fragment.SmartSettingFragment
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.SpUtils

class Baby2SettingActivity : BaseActivity2() {

    private var viewPager: ViewPager2? = null
    private var titleRadioGroup: RadioGroup? = null

    /**
     * Both keep their defaults, 0 and an empty name, when the intent carries no extras; they are
     * written in onSaveInstanceState, but setupPager reads only the intent.
     */
    private var permissionStatus = 0
    private var deviceName = ""

    private var basisFragment: Baby2BasisSettingFragment? = null
    private var smartFragment: SmartSettingFragment? = null

    private val fragments = ArrayList<Fragment>()

    override fun getLayoutId(): Int = R.layout.baby2_activity_setting

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        val sp: CharSequence? = SpUtils.get(this, "baby2_setting_guid")
        // A null or empty stored "baby2_setting_guid" value gives a translucent black status bar,
        // any other value a white one.
        val statusBarColor =
            if (sp.isNullOrEmpty()) R.color.black_transparent_30 else R.color.white
        ImmersionBar.with(this).statusBarColor(statusBarColor).statusBarDarkFont(true)
            .init()
    }


    override fun onPostInit() {
        super.onPostInit()
        Baby2App.addActivity(this)
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<ImageView>(R.id.titleBack).setOnClickListener { v ->
            finish()
        }
        setupPager()
    }


    override fun finish() {
        // A result is set only while the basic fragment exists and is not hidden; a null Intent
        // from it leaves the default result in place.
        if (fragments.isNotEmpty() && basisFragment != null && !basisFragment!!.isHidden) {
            val resultIntent = basisFragment!!.buildResultIntent()
            if (resultIntent != null) {
                setResult(RESULT_OK, resultIntent)
            }
        }
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (null != basisFragment) {
            basisFragment!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // Unregistered before the fragments are removed, so no page callback reaches
        // titleRadioGroup during teardown.
        viewPager?.unregisterOnPageChangeCallback(pageChangeListener)
        clearFragments()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("deviceName", deviceName)
        outState.putInt("permissionStatus", permissionStatus)
    }

    private fun clearFragments() {
        for (fragment in fragments) {
            // commitAllowingStateLoss lets the removal go through even after the instance state
            // has been saved, which onDestroy can follow.
            supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
        fragments.clear()
    }

    private fun setupPager() {
        clearFragments()
        // After recreation the fragment manager can still hold the earlier instances; reusing them
        // avoids a second copy of each page.
        basisFragment = supportFragmentManager.fragments
            .filterIsInstance<Baby2BasisSettingFragment>().firstOrNull() ?: Baby2BasisSettingFragment()
        smartFragment = supportFragmentManager.fragments
            .filterIsInstance<SmartSettingFragment>().firstOrNull() ?: SmartSettingFragment()
        viewPager = findViewById(R.id.viewPager)
        titleRadioGroup = findViewById(R.id.titleGroup)
        val intent: Intent? = getIntent()
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                deviceName = bundle.getString("deviceName", "")
                permissionStatus = bundle.getInt("permissionStatus", 0)
            }
        }
        basisFragment?.setDeviceInfo(deviceName, permissionStatus)
        // Child 1 of the title group is handed to the basic fragment as the smart tab's guide
        // view.
        basisFragment?.setSmartGuideView(titleRadioGroup!!.getChildAt(1))
        basisFragment?.let { fragments.add(it) }
        smartFragment?.let { fragments.add(it) }
        // The adapter reads the fragments list, so it has to be filled before this line; list
        // order fixes basic at page 0 and smart at page 1.
        viewPager?.setAdapter(Baby2SettingPagerAdapter(this))
        titleRadioGroup?.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.basisButton) {
                viewPager?.setCurrentItem(0, true)
            } else if (checkedId == R.id.smartButton) {
                viewPager?.setCurrentItem(1, true)
            }
        }
        this.viewPager?.registerOnPageChangeCallback(pageChangeListener)
    }

    private val pageChangeListener: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Position 0 checks the basic button and every other position the smart one, matching
            // the two-page list.
            titleRadioGroup?.check(if (position == 0) R.id.basisButton else R.id.smartButton)
        }
    }

    inner class Baby2SettingPagerAdapter(fm: AppCompatActivity) :
        FragmentStateAdapter(fm) {
        override fun getItemCount(): Int = fragments.size
        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }
    }
}
