/*
 * Shows a full-screen splash ad with a countdown, then moves on to the main or login screen.
 * initData reads the stored ad from the local database, loads its image and starts a timer for the
 * ad's show time. The timer falls back to 3 seconds when no ad is stored. Tapping the countdown
 * skips ahead, and tapping the image cancels the timer and opens the ad link. onDestroy cancels
 * the timer so it cannot fire after the screen closes.
 */
package com.bridarex.cn.aiothd.activity

import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.blankj.utilcode.util.ClickUtils as UtilClickUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.database.AdvertDbHelper
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.SpUtils
import com.bridarex.cn.aiothd.R
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.vip.activity.VipActionActivity

class AdvertActivity : BaseActivity2(), View.OnClickListener{
    private var adImageView: AppCompatImageView? = null
    private var timerTextView: TextView? = null
    private var pageLink: String? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Used only when no ad record exists; otherwise it is overwritten by the record's showTime.
     */
    private var showTimeSeconds = 3L  // 3秒

    override fun getLayoutId(): Int {
        return R.layout.activity_advert
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .hideBar(BarHide.FLAG_HIDE_BAR)
            .init()
    }

    override fun initData() {
        super.initData()
        
        // 从数据库获取广告信息
        val advertEntity = AdvertDbHelper.getAdvert(activity)
        if (advertEntity != null) {
            pageLink = advertEntity.pageLink
            // 使用广告的展示时间
            showTimeSeconds = advertEntity.showTime
            // 使用 Glide 加载图片
            GlideProvider.getRequestManager(activity)?.load(advertEntity.picPath)?.into(adImageView!!)
        }

        // 开始倒计时
        countDownTimer = object : CountDownTimer(showTimeSeconds * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division rounds down, so one is added to keep the display from showing 0
                // early; e.g. 2,950 ms left gives 2+1=3, shown as "03".
                val secondsRemaining = (millisUntilFinished / 1000).toInt() + 1
                var secondsDisp = secondsRemaining.toString()
                if (secondsDisp.length == 1) {
                    secondsDisp = "0$secondsDisp"
                }
                val displaySecondsText: String = activity.resources.getString(R.string.jump_ad) + " " + secondsDisp
                timerTextView!!.text = displaySecondsText
            }

            override fun onFinish() {
                openNextPage()
            }
        }
        countDownTimer?.start()
    }

    override fun initView() {
        super.initView()
        adImageView = findViewById(R.id.iv_advert)
        timerTextView = findViewById(R.id.tv_timer)

        // Debouncing drops repeat taps, so a double tap on skip does not open the next page twice.
        UtilClickUtils.applySingleDebouncing(timerTextView, this)
        UtilClickUtils.applySingleDebouncing(adImageView, this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_timer -> {
                // 点击跳过按钮，直接跳转到下一页
                openNextPage()
            }
            R.id.iv_advert -> {
                // The image tap also passes through this fast-click check on top of the debouncing
                // above.
                if (ClickUtils.isFastClick(adImageView!!)) {
                    return
                }
                // 点击广告图片，打开广告链接
                if (!pageLink.isNullOrEmpty()) {
                    // 取消计时器
                    countDownTimer?.cancel()
                    
                    // 跳转到广告页面
                    if ("https://www.vendor.example" == pageLink) {
                        ActivityNavigator.startActivity(this, VipActionActivity::class.java, null)
                    } else {
                        X5WebLauncher.openUrl(activity, pageLink)
                    }
                    
                    // 打开广告后结束当前页面
                    ActivityNavigator.finishActivity(activity, false)
                }
            }
        }
    }

    /**
     * Called from the timer end and from the skip tap. It always finishes this screen after
     * starting the next one.
     */
    private fun openNextPage() {
        // 检查用户是否已登录
        val userId = SpUtils.getString(this, "USERUID")
        // A non-empty stored user id is treated as logged in, which picks the main screen; an
        // empty or missing id picks login.
        if (!TextUtils.isEmpty(userId)) {
            // 已登录，跳转到主页
            ActivityNavigator.startActivity(this, MainActivity::class.java, null)
        } else {
            // 未登录，跳转到登录页
            ActivityNavigator.startActivity(this, LoginActivity::class.java, null)
        }
        ActivityNavigator.finishActivity(this, false)
    }

    override fun onDestroy() {
        // Stops a running timer so onFinish cannot call openNextPage after the activity is gone.
        countDownTimer?.cancel()
        super.onDestroy()
    }
}
