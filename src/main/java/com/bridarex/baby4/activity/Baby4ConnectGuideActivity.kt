/*
 * Setup guide screen that loops an instruction video on a SurfaceView and explains the next step
 * in colored text. bluetoothType comes from the BLUETOOTH_TYPE extra in onPostInit and is false
 * when that extra is absent. It decides where next goes: the Bluetooth scan screen, or the config
 * Wi-Fi route after a location permission request. The underlined tip opens the reset screen, and
 * the title bar either closes the page or opens the web guide. The MediaPlayer exists only between
 * surfaceCreated and surfaceDestroyed.
 */
package com.bridarex.baby4.activity

import android.graphics.Paint
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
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
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.alibaba.android.arouter.launcher.ARouter
import app.permission.PermissionHelper
import java.io.IOException

/**
 * "配网引导页面
 */
class Baby4ConnectGuideActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback, MediaPlayer.OnCompletionListener,
    TitleLayout.OnRightViewClickListener {
    private var mediaPlayer: MediaPlayer? = null
    private var bluetoothType = false

    override fun getLayoutId(): Int {
        return R.layout.baby4_activity_connect_guide
    }

    override fun onPostInit() {
        super.onPostInit()
        bluetoothType = intent.getBooleanExtra("BLUETOOTH_TYPE", false)
    }

    override fun applyImmersionBar() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val mTitleLayout =
            findViewById<TitleLayout>(R.id.tl_link_guide)
        val tvNextWifi = findViewById<TextView>(R.id.tv_next_wifi)
        val mSurfaceView = findViewById<SurfaceView>(R.id.tips_surface)
        val tvTips = findViewById<TextView>(R.id.tv_01)
        val ctvTips = findViewById<TextView>(R.id.ctv_tips)
        mTitleLayout.setOnLeftViewClickListener(this)
        mTitleLayout.setOnRightViewClickListener(this)

        // Both views route to onClick below, which tells them apart by id.
        ctvTips.setOnClickListener(this)
        tvNextWifi.setOnClickListener(this)
        mSurfaceView.holder.addCallback(this)
        // Builds three segments: the first ends with a line break, the last is drawn in the red
        // delete color and the other two in color_30.
        SpanUtils.with(tvTips)
            .appendLine(resources.getString(R.string.baby_connect_guide))
            .setForegroundColor(resources.getColor(R.color.color_30, null))
            .append(resources.getString(R.string.baby_connect_guide2))
            .setForegroundColor(resources.getColor(R.color.color_30, null))
            .append(resources.getString(R.string.baby_connect_guide1))
            .setForegroundColor(resources.getColor(R.color.color_delete_red_bg, null))
            .create()
        // Adds underline to the paint's existing flags, keeping the others.
        ctvTips.paint.flags = ctvTips.paint.flags or Paint.UNDERLINE_TEXT_FLAG
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_next_wifi) {
            if (bluetoothType) {
                ActivityNavigator.startActivity(this, Baby4BlueScanActivity::class.java, null)
            } else {
                // Location permission is requested before the Wi-Fi route opens; navigation
                // happens in the callback, once the user has answered.
                PermissionHelper.requestLocation(this) {
                    navigateToConfigWifi(it)
                }
            }
        } else if (v.id == R.id.ctv_tips) {
            ActivityNavigator.startActivity(this, Baby4ConnectResetActivity::class.java, null)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // Builds an android.resource URI from the package name and the raw resource id, which
        // MediaPlayer opens through setDataSource(Context, Uri).
        val path = "android.resource://$packageName/${R.raw.baby4_connect_net}"
        val videoUri = Uri.parse(path)
        // A new player is made on each surface creation, so returning to the page after the
        // surface was destroyed gets a fresh one.
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setOnCompletionListener(this)
        try {
            mediaPlayer!!.setDataSource(this, videoUri)
            mediaPlayer!!.setSurface(holder.surface)
            // prepare() blocks until the local clip is ready; an IOException is only printed.
            mediaPlayer!!.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        mediaPlayer!!.start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
        }
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
        }
        // Cleared so that a later surfaceCreated starts from a new player rather than the released
        // one.
        mediaPlayer = null
    }

    override fun onCompletion(mp: MediaPlayer) {
        // Restarts after the first playback and turns on looping, so later repeats happen inside
        // the player without this callback.
        mp.start()
        mp.isLooping = true // 循环播放视频
    }

    override fun onLeftViewClick(v: View) {
        ActivityNavigator.finishActivity(this)
    }

    override fun onRightViewClick(v: View) {
        X5WebLauncher.openGuidePage(currentActivity)
    }

    override fun onResume() {
        super.onResume()
        // Marks this screen as Baby4App's current activity each time it comes back to the
        // foreground.
        Baby4App.setCurrentActivity(this)
    }


    private fun navigateToConfigWifi(isCheckedLocation: Boolean) {
        // Routes by path through ARouter, with FLAG_AROUT set to BABY4_TENCENT and smallImg set to
        // the literal "smallImg".
        val map = Bundle()
        map.putString("FLAG_AROUT", "BABY4_TENCENT")
        map.putString("smallImg", "smallImg")
        ARouter.getInstance().build("/app/ConfigWifiNewActivity").with(map).navigation()
    }

}
