/*
 * Shows a connection guide with styled text and a video that plays on a SurfaceView, then starts
 * the scan screen. The MediaPlayer lives exactly as long as the surface: surfaceCreated builds and
 * starts a new one, and surfaceDestroyed stops, releases and drops it. The next button starts
 * BabyProTencentBlueScanActivity with request code 1. If that returns OK with needRefresh set, it
 * is started again. The underlined tips text opens BabyProTencentConnectResetActivity.
 */
package com.bridarex.babyprotencent.activity

import android.content.Intent
import android.graphics.Paint
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView

import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher

import java.io.IOException

open class BabyProTencentConnectGuideActivity : BaseActivity2(),TitleLayout.OnLeftViewClickListener,SurfaceHolder.Callback,MediaPlayer.OnCompletionListener,
    TitleLayout.OnRightViewClickListener {

    /**
     * Read from the launch intent in onPostInit. It is null when the extra is absent, and so is
     * aroutFlag.
     */
    private var smallImage: String? = null
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed.
     */
    private var player:MediaPlayer?=null

    companion object {
    }

    private var aroutFlag: String?= null

    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_connect_guide
    }

    override fun onPostInit() {
        super.onPostInit()
        val mIntent: Intent = intent
        smallImage = mIntent.getStringExtra("smallImg")
        aroutFlag = mIntent.getStringExtra("FLAG_AROUT")
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()

        val config_guide = findViewById<TitleLayout>(R.id.tl_link_guide)
        val next_wifi = findViewById<TextView>(R.id.tv_next_wifi)
        val ctv_txt = findViewById<SurfaceView>(R.id.tips_surface)
        val tv_tips01 = findViewById<TextView>(R.id.tv_01)
        val tv_tips = findViewById<TextView>(R.id.ctv_tips)
        config_guide.setOnLeftViewClickListener(this)
        config_guide.setOnRightViewClickListener(this)
        tv_tips.setOnClickListener(this)
        next_wifi.setOnClickListener(this)
        ctv_txt.holder.addCallback(this)

        // Builds three segments. The first ends with a line break, the second shares its colour,
        // and the third uses a separate colour resource.
        SpanUtils.with(tv_tips01)
                .appendLine(resources.getString(R.string.baby_connect_guide))
                .setForegroundColor(resources.getColor(R.color.color_30, null))
                .append(resources.getString(R.string.baby_connect_guide2))
                .setForegroundColor(resources.getColor(R.color.color_30, null))
                .append(resources.getString(R.string.baby_connect_guide1))
                .setForegroundColor(resources.getColor(R.color.color_delete_red_bg, null))
                .create()

        // Adds underline to the paint's existing flags, keeping the others.
        tv_tips.paint.flags = tv_tips.paint.flags or Paint.UNDERLINE_TEXT_FLAG


    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A RESULT_OK carrying needRefresh=true restarts the scan screen with the same request
        // code. Any other result leaves this guide showing.
        if (requestCode == 1){
            if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("needRefresh", false)) {
                ActivityNavigator.startActivityForResult(this, BabyProTencentBlueScanActivity::class.java, null, 1)
            }
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_next_wifi) {
            ActivityNavigator.startActivityForResult(this, BabyProTencentBlueScanActivity::class.java, null, 1)
        } else if (v.id == R.id.ctv_tips) {
            ActivityNavigator.startActivity(this, BabyProTencentConnectResetActivity::class.java, null)
        }
    }

    /**
     * The first completion restarts playback and turns on looping. After that the player repeats
     * on its own, without further completion callbacks.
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
        // Addresses the raw video by its integer resource id inside this package.
        val uri = Uri.parse("android.resource://${this.packageName}/${R.raw.babypro_connect_net}")
        // A fresh player is made for each new surface, because the previous one was released in
        // surfaceDestroyed.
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
     * Stops and releases before the surface goes away, then clears the field so no released player
     * is reused.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (player != null) {
            player!!.stop()
        }
        if (player != null) {
            player!!.release()
        }
        player = null

    }

}
