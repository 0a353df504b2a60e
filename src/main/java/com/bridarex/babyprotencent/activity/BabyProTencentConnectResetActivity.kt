/*
 * Shows a device-reset guide with a looping video and coloured instructions, then either continues
 * to Wi-Fi setup or closes. Layout init reads isRestWifi and smallImg from the launch extras. The
 * next button routes through ARouter to the Wi-Fi config screen only when isRestWifi was true, and
 * otherwise just finishes. As in the connect guide, the MediaPlayer is created in surfaceCreated
 * and released in surfaceDestroyed, so it exists only while the surface does.
 */
package com.bridarex.babyprotencent.activity

import android.media.MediaPlayer
import android.net.Uri
import android.text.Html
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher

import java.io.IOException

class BabyProTencentConnectResetActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback,
    MediaPlayer.OnCompletionListener, TitleLayout.OnRightViewClickListener {

    /**
     * True only when extras exist and contain isRestWifi=true. Missing extras or a missing key
     * leave it false.
     */
    private var restWifi = false
    /**
     * The literal "smallImg" stands in whenever the extra is missing, and that value is forwarded
     * unchanged by onClick.
     */
    private var smallImage: String = "smallImg"
    private var player: MediaPlayer? = null

    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_connect_reset
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val config_guide = findViewById<TitleLayout>(R.id.tl_link_guide)
        val next_wifi = findViewById<TextView>(R.id.tv_next_wifi)
        val tv_tips = findViewById<TextView>(R.id.tv_01)
        val tv_tips01 = findViewById<TextView>(R.id.tv_title)
        val ctv_txt = findViewById<SurfaceView>(R.id.tips_surface)
        config_guide.setOnLeftViewClickListener(this)
        config_guide.setOnRightViewClickListener(this)
        next_wifi.setOnClickListener(this)
        ctv_txt.holder.addCallback(this)
        // Chinese locales get only the first title string. Other locales get it followed by a
        // second string on a new line, both in the same colour.
        if (ScreenUtils.isChineseLocale(currentActivity)) {
            tv_tips01.text = resources.getText(R.string.baby_connect_guide_reset_title)
        } else {
            SpanUtils.with(tv_tips01)
                    .appendLine(resources.getString(R.string.baby_connect_guide_reset_title))
                    .setForegroundColor(resources.getColor(R.color.color_30, null))
                    .append(resources.getString(R.string.baby_connect_guide_reset_title1))
                    .setForegroundColor(resources.getColor(R.color.color_30, null))
                    .create()
        }
        // The string resources are inserted unescaped, so any markup in them is parsed. The font
        // tags colour the second and third strings.
        tv_tips.text = Html.fromHtml(resources.getString(R.string.baby_connect_guide_reset_tips) +
                " <font color='#F85555'>" + resources.getString(R.string.baby_connect_guide_reset_tips1) + "</font>" +
                " <font color='#909090'>" + resources.getString(R.string.baby_connect_guide_reset_tips2) + "</font>",
                Html.FROM_HTML_MODE_LEGACY, null, null)

        val extras = intent.extras
        // Read after the views are wired, but before any click can reach onClick.
        restWifi = extras != null && extras.getBoolean("isRestWifi", false)
        // getString returning null, whether from a missing key or a null value, falls back to the
        // literal "smallImg".
        smallImage = if (extras != null) {
            if (extras.getString("smallImg") == null) "smallImg"
            else extras.getString("smallImg").toString()
        } else {
            "smallImg"
        }


    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_next_wifi) {
            // Continues to the Wi-Fi config route with the image, isRestWifi=true and a fixed
            // FLAG_AROUT value. This activity is not finished here. Without the flag, next simply
            // closes this screen.
            if (restWifi) {
                ARouter.getInstance().build("/app/ConfigWifiNewActivity")
                        .withString("smallImg", smallImage)
                        .withBoolean("isRestWifi", true)
                        .withString("FLAG_AROUT", "5d9da380dabbcf81130925")
                        .navigation()
            } else {
                finish()
            }
        }
    }

    /**
     * Restarts once on completion and enables looping, so later plays repeat without this
     * callback.
     */
    override fun onCompletion(mp: MediaPlayer) {
        mp.start()
        mp.setLooping(true)
    }

    override fun onLeftViewClick(v: View) {
        ActivityNavigator.finishActivity(this)
    }

    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)
    }

    override fun onRightViewClick(v: View) {
        X5WebLauncher.openGuidePage(currentActivity)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Builds the android.resource URI from the package name and the raw resource id.
        val uri = Uri.parse("android.resource://" + packageName + "/" + R.raw.babypro_connect_reset)
        val mPlayer = MediaPlayer()
        player = mPlayer
        mPlayer.setOnCompletionListener(this)
        try {
            mPlayer.setDataSource(this, uri)
            mPlayer.setSurface(holder.surface)
            mPlayer.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        mPlayer.start()
    }

    /**
     * Stops and releases the player, then clears the field, so a later surfaceCreated starts with
     * a new one.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (player != null) {
            player!!.stop()
        }
        if (player != null) {
            player!!.release()
            player = null
        }
    }
}
