/*
 * Hosts one phone-based flow used both for registration and for password reset. readExtras reads
 * TYPE from the intent extras, and showTitleForType picks the title and tip text from it. The same
 * extras are handed unchanged to a single PhoneRegisterFragment, shown in a pager that cannot be
 * swiped.
 */
package com.bridarex.cn.aiothd.activity

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.NoScrollViewPager
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.fragment.PhoneRegisterFragment
import com.bridarex.login_auth.http.CaptchaType

class SignInActivity : BaseActivity2() {
   /**
    * Stays 0 when the extras are missing or have no TYPE entry.
    */
   var type = 0
   val fragments: MutableList<Fragment> = ArrayList()
   var extras: Bundle? = null
   var titleLayout: TitleLayout? = null
   var tipsView: TextView? = null
   /**
    * A missing intent or missing extras finishes the activity and leaves type at 0 and extras
    * null.
    */
   private fun readExtras() {
      val intent = intent
      if (intent == null) {
         ActivityNavigator.finishActivity(this)
         return
      }
      extras = intent.extras
      if (extras == null) {
         ActivityNavigator.finishActivity(this)
         return
      }
      // getInt yields 0 when the key is absent, which is then treated as the forget-password case.
      type = extras!!.getInt("TYPE")
   }
   private fun showTitleForType() {
      // Anything other than the register type, including the default 0, gets the forget-password
      // title and tip.
      if (type == CaptchaType.REGISTER.type) {
         titleLayout?.setMiddleText(R.string.Register)
         tipsView?.text = resources.getString(R.string.regist_welcome_tips)
      } else {
         titleLayout?.setMiddleText(R.string.Forget_Password)
         tipsView?.text = resources.getString(R.string.Forget_Password)
      }
   }
   override fun getLayoutId(): Int { return R.layout.activity_regist}
   override fun isFeatureEnabled(): Boolean { return false}
   override fun initView() {
      super.initView()
      // Must run before showTitleForType and the fragment creation, which read type and extras. initView keeps
      // going after readExtras finishes the activity, so newInstance can receive null.
      readExtras()
      //取消左右滑动
      val viewPager: NoScrollViewPager = findViewById(R.id.viewpager)
      titleLayout = findViewById(R.id.tl_register)
      tipsView = findViewById(R.id.registTvTips)
      titleLayout?.setOnLeftViewClickListener { finish() }
      showTitleForType()
      fragments.add(PhoneRegisterFragment.newInstance(extras))
      //FragmentManager必须使用getSupportFragmentManager()，而不是getFragmentManager()
      val supportFragmentManager: FragmentManager = supportFragmentManager
      // Behavior 0 is the legacy mode in which only setUserVisibleHint marks the visible page; the
      // adapter serves whatever is in fragments, here a single page.
      viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, 0) {
         override fun getCount(): Int { return fragments.size }
         override fun getItem(position: Int): Fragment { return fragments[position] }
      }
   }
}
