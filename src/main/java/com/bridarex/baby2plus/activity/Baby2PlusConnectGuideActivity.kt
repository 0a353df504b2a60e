package com.bridarex.baby2plus.activity

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.View
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.babyprotencent.activity.BabyProTencentConnectGuideActivity
import com.bridarex.baselib.util.ActivityNavigator
import com.alibaba.android.arouter.launcher.ARouter
import app.permission.PermissionHelper
import java.io.IOException

/**
 * Pairing guide of the 2plus family (deviceType 31, and 34 for the 2new camera, which pairs
 * through the same scan and Wi-Fi pages): babyprotencent's guide page with its own video.
 * BLUETOOTH_TYPE picks the next step: the Bluetooth scan, or the Wi-Fi page with FLAG_AROUT and
 * smallImg as they came in.
 */
class Baby2PlusConnectGuideActivity : BabyProTencentConnectGuideActivity() {
    private var mediaPlayer: MediaPlayer? = null
    private var bluetoothType = false
    private var deviceType = 31

    override fun onPostInit() {
        super.onPostInit()
        bluetoothType = intent.getBooleanExtra("BLUETOOTH_TYPE", false)
        deviceType = intent.getIntExtra("deviceType", 31)
    }

    override fun onClick(v: View) {
        if (v.id != R.id.tv_next_wifi) {
            super.onClick(v)
        } else if (bluetoothType) {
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

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
    }
}
