/*
 * Reset instruction screen that loops a reset video on a SurfaceView and shows a title plus
 * colored HTML tips. In a Chinese locale the title is plain text; otherwise it is a two-line span.
 * Launch extras, read at the end of onLayoutInit, set restWifi and smallImgPath. onClick uses them
 * to either open the config Wi-Fi route as a reset or simply go back. The player is created in
 * surfaceCreated and released in surfaceDestroyed.
 */
package com.bridarex.baby4.activity

import android.media.MediaPlayer
import android.net.Uri
import android.text.Html
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.alibaba.android.arouter.launcher.ARouter
import java.io.IOException

/**
 * "重置设备
 */
class Baby4ConnectResetActivity : BaseActivity2(), SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, TitleLayout.OnRightViewClickListener,
    TitleLayout.OnLeftViewClickListener {
    private var mediaPlayer: MediaPlayer? = null

    /**
     * restWifi 是否立刻重置wifi，跳转到配网页
     */
    private var restWifi = false
    /**
     * Image path forwarded to the config Wi-Fi route; it falls back to the literal "smallImg" when
     * the extra is missing.
     */
    private var smallImgPath = "smallImg"

    override fun getLayoutId(): Int {
        return R.layout.baby4_activity_connect_reset
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val mTitleLayout =
            findViewById<TitleLayout>(R.id.tl_link_guide)
        val tvNextWifi = findViewById<TextView>(R.id.tv_next_wifi)
        val tvTips1 = findViewById<TextView>(R.id.tv_01)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val mSurfaceView = findViewById<SurfaceView>(R.id.tips_surface)
        mTitleLayout.setOnLeftViewClickListener(this)
        mTitleLayout.setOnRightViewClickListener(this)

        // Only the next button is wired to onClick; the title bar buttons use the left and right
        // listeners.
        tvNextWifi.setOnClickListener(this)
        mSurfaceView.holder.addCallback(this)
        // 中间标题spanStr
        if (ScreenUtils.isChineseLocale(currentActivity)) {
            tvTitle.text = resources.getText(R.string.baby_connect_guide_reset_title)
        } else {
            // Non-Chinese locales get the title split over two lines, with both segments in
            // color_30.
            SpanUtils.with(tvTitle)
                .appendLine(resources.getString(R.string.baby_connect_guide_reset_title))
                .setForegroundColor(resources.getColor(R.color.color_30, null))
                .append(resources.getString(R.string.baby_connect_guide_reset_title1))
                .setForegroundColor(resources.getColor(R.color.color_30, null))
                .create()
        }


        // 下方tipsspan StringBuilder
        val sb = StringBuilder()
        // The three resource strings are joined with font tags: the first keeps the view's default
        // color, the second is #F85555 and the third #909090. Each string is inserted unescaped,
        // so any markup inside it is parsed too.
        sb.append(resources.getString(R.string.baby4_connect_guide_reset_tips))
            .append(" <font color='#F85555'>")
            .append(resources.getString(R.string.baby_connect_guide_reset_tips1))
            .append("</font> <font color='#909090'>")
            .append(resources.getString(R.string.baby_connect_guide_reset_tips2))
            .append("</font>")

        // Legacy mode turns the font tags into color spans; no image getter or custom tag handler
        // is given.
        tvTips1.text = Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY, null, null)
        val bundle = intent.extras
        // Without extras, restWifi stays false, so next only goes back.
        restWifi = bundle?.getBoolean("isRestWifi", false) ?: false
        smallImgPath = bundle?.getString("smallImg") ?: "smallImg"
    }

    override fun onResume() {
        super.onResume()
        // Marks this screen as Baby4App's current activity on each resume.
        Baby4App.setCurrentActivity(this)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_next_wifi) {
            // With restWifi set, opens config Wi-Fi with the image path, isRestWifi true and the
            // BABY4_TENCENT flag. Otherwise it defers to onBackPressedDispatcher.onBackPressed().
            if (restWifi) {
                ARouter.getInstance().build("/app/ConfigWifiNewActivity")
                    .withString("smallImg", smallImgPath)
                    .withBoolean("isRestWifi", true)
                    .withString("FLAG_AROUT", "BABY4_TENCENT").navigation()
            } else {
                onBackPressedDispatcher.onBackPressed()
            }

        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Uses the same android.resource URI scheme as the guide page, pointing at the reset clip.
        val path = "android.resource://$packageName/" + R.raw.baby4_connect_reset
        val videoUri = Uri.parse(path)
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setOnCompletionListener(this)
        try {
            mediaPlayer!!.setDataSource(this, videoUri)
            mediaPlayer!!.setSurface(holder.surface)
            mediaPlayer!!.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        mediaPlayer?.start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Stops and releases the player before dropping the reference, so a new surface gets a
        // fresh player.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onCompletion(mp: MediaPlayer) {
        // The first completion restarts playback and turns on looping; after that the player
        // repeats on its own.
        mp.start()
        mp.isLooping = true
    }

    override fun onRightViewClick(v: View) {
        X5WebLauncher.openGuidePage(currentActivity)
    }

    override fun onLeftViewClick(v: View) {
        ActivityNavigator.finishActivity(this)
    }


}
