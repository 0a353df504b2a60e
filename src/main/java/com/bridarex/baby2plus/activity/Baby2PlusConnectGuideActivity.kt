package com.bridarex.baby2plus.activity

import android.graphics.Paint
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.babyprotencent.activity.BabyProTencentConnectResetActivity
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.alibaba.android.arouter.launcher.ARouter
import app.permission.PermissionHelper
import java.io.IOException

/**
 * Pairing guide of the 2plus family (deviceType 31, and 34 for the 2new camera, which pairs
 * through the same scan and Wi-Fi pages). BLUETOOTH_TYPE picks the next step: the Bluetooth scan,
 * or the Wi-Fi page with FLAG_AROUT and smallImg as they came in.
 */
class Baby2PlusConnectGuideActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback,
    MediaPlayer.OnCompletionListener, TitleLayout.OnRightViewClickListener {
    private var mediaPlayer: MediaPlayer? = null
    private var bluetoothType = false
    private var deviceType = 31

    override fun getLayoutId(): Int = R.layout.babyprotencent_activity_connect_guide

    override fun onPostInit() {
        super.onPostInit()
        bluetoothType = intent.getBooleanExtra("BLUETOOTH_TYPE", false)
        deviceType = intent.getIntExtra("deviceType", 31)
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.tl_link_guide)
        val tipsView = findViewById<TextView>(R.id.ctv_tips)
        titleLayout.setOnLeftViewClickListener(this)
        titleLayout.setOnRightViewClickListener(this)
        tipsView.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_next_wifi).setOnClickListener(this)
        findViewById<SurfaceView>(R.id.tips_surface).holder.addCallback(this)
        tipsView.paint.flags = Paint.UNDERLINE_TEXT_FLAG
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_next_wifi) {
            if (bluetoothType) {
                val bundle = Bundle()
                bundle.putInt("deviceType", deviceType)
                ActivityNavigator.startActivity(this, Baby2PlusBlueScanActivity::class.java, bundle)
            } else {
                PermissionHelper.requestLocation(this) {
                    ARouter.getInstance().build("/app/ConfigWifiNewActivity")
                        .withString("FLAG_AROUT", intent.getStringExtra("FLAG_AROUT"))
                        .withString("smallImg", intent.getStringExtra("smallImg"))
                        .navigation()
                }
            }
        } else if (v.id == R.id.ctv_tips) {
            ActivityNavigator.startActivity(this, BabyProTencentConnectResetActivity::class.java, null)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setOnCompletionListener(this)
        try {
            mediaPlayer!!.setDataSource(this, Uri.parse("android.resource://$packageName/${R.raw.baby2_connect_net}"))
            mediaPlayer!!.setSurface(holder.surface)
            mediaPlayer!!.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        mediaPlayer!!.start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onCompletion(mp: MediaPlayer) {
        mp.start()
        mp.isLooping = true
    }

    override fun onLeftViewClick(v: View) {
        ActivityNavigator.finishActivity(this)
    }

    override fun onRightViewClick(v: View) {
        X5WebLauncher.openGuidePage(currentActivity)
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
    }
}
