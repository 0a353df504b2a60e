/*
 * Decides where the app goes at launch. routeOnLaunch can jump straight to the main page.
 * Otherwise routeByPrivacyState reads the show_privacy and IS_AGREE_PRIVACY flags, which
 * savePrivacyState writes from the privacy dialog. From them it shows the dialog, opens the main
 * page without SDKs, or sets up the SDKs and handles the launch intent. handlePushIntent forwards
 * the push extras to NotificationClickReceiver, then opens a push target, an advert page, or,
 * after a one-second delay, login or main depending on the stored user id.
 */
package com.bridarex.cn.aiothd.activity

import android.content.Intent
import android.text.TextUtils
import androidx.lifecycle.lifecycleScope
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.database.AdvertDbHelper
import com.bridarex.baselib.database.entity.AdvertEntity
import com.bridarex.baselib.net.NetUtils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.cn.aiothd.jpush.JumpPushUtils
import com.bridarex.cn.aiothd.service.NotificationClickReceiver
import com.bridarex.vip.manager.DataUtils
import com.tencent.bugly.crashreport.CrashReport
import helper.LaunchChecker
import app.core.NotificationChannelHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import privacy.PrivacyDialogUtils
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class SplashScreenActivity : BaseActivity2() {
   override fun getLayoutId(): Int { return 0 }
   override fun initData() {
      super.initData()
      routeOnLaunch()
   }
   override fun initImmersionBar() {
      ImmersionBar.with(this)
          .transparentStatusBar().hideBar(BarHide.FLAG_HIDE_BAR).init()
   }
   /**
    * LaunchChecker's decision comes first; when it skips, the privacy check, SDK setup and push
    * handling are all bypassed.
    */
   fun routeOnLaunch() {
      if (LaunchChecker.shouldSkipSplash(this)) {
         ActivityNavigator.startActivity(this, MainActivity::class.java, null)
         ActivityNavigator.finishActivity(this)
         return
      }
      routeByPrivacyState()
   }
   private fun routeByPrivacyState() {
      // Both flags default to true when never stored, so a first launch always shows the dialog.
      // After a decline show_privacy and IS_AGREE_PRIVACY are both false, which takes the second
      // branch; after agreeing, later launches take the last branch.
      val showPrivacy = SpUtils.getBoolean(this, "show_privacy", true)
      val canExit = SpUtils.getBoolean(this, "IS_AGREE_PRIVACY", true)
      if (showPrivacy) {
         showPrivacyDialog()
      } else if (!canExit) {
         ActivityNavigator.startActivity(this, MainActivity::class.java, null)
         ActivityNavigator.finishActivity(this)
      } else {
         initSdks()
         handlePushIntent()
      }
   }
   fun handlePushIntent() {
      val it = intent ?: return
      val title = it.getStringExtra("title")
      val body = it.getStringExtra("body")
      val deviceId = it.getStringExtra("deviceId")
      val eventType = it.getStringExtra("eventType")
      // The broadcast goes out on every call, even when some or all of the extras are null.
      Intent(this, NotificationClickReceiver::class.java).apply {
         putExtra("title", title)
         putExtra("body", body)
         putExtra("deviceId", deviceId)
         putExtra("eventType", eventType)
      }.let { sendBroadcast(it) }
      // A push carrying a device id opens its target directly and skips both the advert and the
      // delay.
      if (!TextUtils.isEmpty(deviceId)) {
         JumpPushUtils.jumpPush(this, deviceId, eventType, "")
         ActivityNavigator.finishActivityAnimated(this, false)
         return
      }
      val openAdvert = SpUtils.getBoolean(this, "open_advert", true)
      val advertEntity: AdvertEntity? = AdvertDbHelper.getAdvert(this)
      val hasAdvert = advertEntity != null
      // With no stored advert there is nothing to skip, so this stays false.
      val skipAdvert = if (advertEntity != null) DataUtils.shouldSkipAdvert(advertEntity.advertId) else false
      // Example: a stored advert, open_advert never set (so true) and not skipped gives the advert
      // page; the same advert with open_advert false falls through to the delayed jump.
      val shouldShowAdvert = hasAdvert && openAdvert && !skipAdvert
      if (shouldShowAdvert) {
         ActivityNavigator.startActivity(this, AdvertActivity::class.java, null)
         ActivityNavigator.finishActivityAnimated(this, false)
         return
      }
      jumpToMainAfterDelay()
   }
   fun initSdks() {
      JPushInterface.setDebugMode(false)
      JPushInterface.init(this)
      JCollectionAuth.setAuth(this, true)
      CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
      OssUtils.fetchStsData()
      NotificationChannelHelper.createChannels(this)
   }
   private fun jumpToMainAfterDelay() {
      lifecycleScope.launch(Dispatchers.Main) {
         // lifecycleScope cancels this if the activity is destroyed during the wait, so no jump
         // happens then.
         delay(1.toDuration(DurationUnit.SECONDS))
         jumpToLoginOrMain()
      }
   }
   fun jumpToLoginOrMain() {
      // The routing runs only inside the checkDomain callback, so it waits until that call invokes
      // it.
      NetUtils.checkDomain {
         val userId = SpUtils.getString(this, "USERUID")
         // Logged-in users go to the main page, others to login
         ActivityNavigator.startActivity(
            this,
            if (userId.isNullOrEmpty()) LoginActivity::class.java else MainActivity::class.java,
            null
         )
         ActivityNavigator.finishActivityAnimated(activity, false)
      }
   }
   fun savePrivacyState(state: Boolean) {
      // show_privacy is cleared on both answers so the dialog is not shown again; only
      // IS_AGREE_PRIVACY records the choice.
      SpUtils.putBoolean(this, "show_privacy", false)
      SpUtils.putBoolean(this, "IS_AGREE_PRIVACY", state)
   }
   fun showPrivacyDialog() {
      PrivacyDialogUtils.showPrivacyDialog(
         this,
         {
            // On agreeing, push handling runs before initSdks, the reverse of the order used for
            // returning users who already agreed.
            savePrivacyState(true)
            handlePushIntent()
            initSdks()
         },
         {
            // On declining, the user still reaches the main page, but the SDKs are not initialized
            // and the launch intent is not handled.
            savePrivacyState(false)
            ActivityNavigator.startActivity(this, MainActivity::class.java, null)
            ActivityNavigator.finishActivity(this)
         })
   }
}
