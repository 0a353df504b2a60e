/*
 * Shows a reset guide screen that loops its own raw video on a SurfaceView and shows a title and
 * colored tips built from string resources. The next button's action depends on the isRestWifi
 * extra. When it is true, the button routes through ARouter into the Wi-Fi configuration screen.
 * Otherwise it simply closes the screen. onLayoutInit reads the extras, so onClick relies on it
 * having run first. The player follows the surface lifecycle, as on the connect guide screen.
 */
package com.bridarex.baby3.activity

import android.media.MediaPlayer
import android.text.Html
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import java.io.IOException

class Baby3ConnectResetActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback,
    MediaPlayer.OnCompletionListener
    , TitleLayout.OnRightViewClickListener {
    var player: MediaPlayer? = null
    // Holds the fallback "smallImg" until onLayoutInit replaces it with the extra. It is forwarded
    // unchanged to the Wi-Fi configuration screen.
    var smallImg= "smallImg"
    // Stays false unless the launcher passes isRestWifi=true. Opening this screen through
    // Baby3ConnectGuideActivity's plain startActivity gives false, so the next button just
    // finishes.
    var restWifi: Boolean = false
    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_connect_reset
    }
    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7)
                .statusBarDarkFont(true)
                .init()
    }


    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.tl_link_guide)
        val tvWifi = findViewById<TextView>(R.id.tv_next_wifi)
        val tv01 = findViewById<TextView>(R.id.tv_01)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val surfaceView = findViewById<SurfaceView>(R.id.tips_surface)
        titleLayout.setOnLeftViewClickListener(this)
        titleLayout.setOnRightViewClickListener(this)
        tvWifi.setOnClickListener(this)
        surfaceView.holder.addCallback(this)
        // In a Chinese locale the title is a single plain string. Other locales get a two-line
        // span with the second title string appended.
        if (ScreenUtils.isChineseLocale(currentActivity)) {
            tvTitle.text = resources.getText(R.string.baby_connect_guide_reset_title)
        } else {
            SpanUtils.with(tvTitle)
                .appendLine(resources.getString(R.string.baby_connect_guide_reset_title)).setForegroundColor(resources.getColor(R.color.color_30, null))
                .append(resources.getString(R.string.baby_connect_guide_reset_title1)).setForegroundColor(resources.getColor(R.color.color_30, null))
                .create()
        }
        // Flag 0 is FROM_HTML_MODE_LEGACY. The three tip strings are joined into one HTML string,
        // with the second drawn in #F85555 and the third in #909090. Any markup characters inside
        // those resources are parsed as HTML.
        tv01.text = Html.fromHtml(getString(R.string.baby_connect_guide_reset_tips) + " <font color='#F85555'>"
                + getString(R.string.baby_connect_guide_reset_tips1) + "</font> <font color='#909090'>"
                + getString(R.string.baby_connect_guide_reset_tips2) + "</font>", 0, null, null)
        val bundle = intent.extras
        // When there are no extras at all, the elvis defaults apply: false and "smallImg".
        restWifi = bundle?.getBoolean("isRestWifi", false) ?: false
        smallImg = bundle?.getString("smallImg") ?: "smallImg"
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_next_wifi) {
            if (restWifi) {
                // Passes isRestWifi as true, forwards smallImg and sets FLAG_AROUT to a fixed
                // value. Only this branch leaves the screen open.
                ARouter.getInstance().build("/app/ConfigWifiNewActivity")
                        .withString("smallImg", smallImg)
                        .withBoolean("isRestWifi", true)
                        .withString("FLAG_AROUT", "5d9da380dabbcf81130925")
                        .navigation()
            } else {
                finish()
            }
        }
    }

    // Plays the clip once more and then loops it, after which this listener is not called again.
    override fun onCompletion(mp: MediaPlayer) {
        mp.start()
        mp.isLooping = true
    }

    override fun onLeftViewClick(v: View) {
        ActivityNavigator.finishActivity(this)
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
    }

    override fun onRightViewClick(v: View) {
        X5WebLauncher.openGuidePage(currentActivity)
    }

    // Same setup as the connect guide, but with the reset video resource.
    override fun surfaceCreated(holder: SurfaceHolder) {
        val uri = ScreenUtils.getRawUri(R.raw.baby3_tencent_connect_reset)
        player = MediaPlayer()
        player!!.setOnCompletionListener(this)
        try {
            player!!.setDataSource(this, uri)
            player!!.setSurface(holder.surface)
            player!!.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        player!!.start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    // One null check covers stop, release and clear, so a second destroy callback does nothing.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (player != null) {
            player!!.stop()
            player!!.release()
            player = null
        }
    }
}
