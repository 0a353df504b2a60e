/*
 * Shows a connect guide screen that loops a bundled raw video on a SurfaceView under a styled
 * instruction text. After a confirmation popup it moves on to Baby3BlueScanActivity, and it also
 * offers a link to the reset guide. The MediaPlayer's life follows the surface: surfaceCreated
 * builds, prepares and starts it, and surfaceDestroyed stops it, releases it and clears the field.
 * As a result, player is non-null only while the surface exists. The title bar's left button
 * closes the screen and its right button opens a web guide page.
 */
package com.bridarex.baby3.activity

import android.graphics.Paint
import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.SpanUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.widget.popupwindow.DevicePopupHelper
import com.bridarex.device.x5web.X5WebLauncher
import java.io.IOException

@Route(path = "/baby3_tencent/Baby3ConnectGuideActivity")
class Baby3ConnectGuideActivity : BaseActivity2(), TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback
    , MediaPlayer.OnCompletionListener
    , TitleLayout.OnRightViewClickListener {
    var player: MediaPlayer? = null
    var smallImg : String ?= null
    var aroutFlag: String?= null
    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_connect_guide
    }

    override fun onPostInit() {
        super.onPostInit()
        val intent = intent
        // Both extras stay null when the launching intent does not carry them.
        smallImg = intent.getStringExtra("smallImg")
        aroutFlag = intent.getStringExtra("FLAG_AROUT")
    }

    override fun applyImmersionBar() {
        ImmersionBar.with(this).statusBarColor(R.color.color_F7)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .navigationBarDarkIcon(true)
                .autoDarkModeEnable(true, 0.2f)
                .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.tl_link_guide)
        val tvWifi = findViewById<TextView>(R.id.tv_next_wifi)
        val surfaceView = findViewById<SurfaceView>(R.id.tips_surface)
        val tv01 = findViewById<TextView>(R.id.tv_01)
        val ctvTips = findViewById<TextView>(R.id.ctv_tips)
        titleLayout.setOnLeftViewClickListener(this)
        titleLayout.setOnRightViewClickListener(this)
        // Both text views and the title bar report to this activity, and onClick below picks the
        // action by view id.
        ctvTips.setOnClickListener(this)
        tvWifi.setOnClickListener(this)
        surfaceView.holder.addCallback(this)
        // Builds tv01 as the first string on its own line, followed by a second line where the
        // last string is drawn in color_delete_red_bg.
        SpanUtils.with(tv01)
                .appendLine(resources.getString(R.string.baby_connect_guide)).setForegroundColor(resources.getColor(R.color.color_30, null))
                .append(resources.getString(R.string.baby_connect_guide2)).setForegroundColor(resources.getColor(R.color.color_30, null))
                .append(resources.getString(R.string.baby_connect_guide1)).setForegroundColor(resources.getColor(R.color.color_delete_red_bg, null))
                .create()
        // OR-ing in the underline flag keeps the existing paint flags, such as antialiasing, and
        // only adds the underline.
        ctvTips.paint.flags = ctvTips.paint.flags or Paint.UNDERLINE_TEXT_FLAG
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_next_wifi) {
            // Navigation happens only inside the popup's callback. Tapping the button alone opens
            // nothing, and the started screen reports back under request code 1.
            DevicePopupHelper.showConfirm(this) {
                ActivityNavigator.startActivityForResult(this@Baby3ConnectGuideActivity,Baby3BlueScanActivity::class.java,null,1)
            }
        } else if (v.id == R.id.ctv_tips) {
            ActivityNavigator.startActivity(this, Baby3ConnectResetActivity::class.java, null)
        }
    }

    // Restarts the clip after its first play and switches on looping, so the MediaPlayer repeats
    // it without calling this listener again.
    override fun onCompletion(mp: MediaPlayer) {
        mp.start()
        mp.isLooping = true
    }

    override fun onLeftViewClick(v: View) {
        ActivityNavigator.finishActivity(this)
    }

    override fun onResume() {
        super.onResume()
        // Re-registers this screen with Baby3App each time it returns to the foreground, not just
        // on creation.
        Baby3App.setCurrentActivity(this)
    }
    override fun onRightViewClick(v: View) {
        X5WebLauncher.openGuidePage(currentActivity)
    }

    // The data source and surface must be set before prepare() so the frames draw on this
    // SurfaceView. prepare() is synchronous, so the UI thread waits until the clip is ready.
    override fun surfaceCreated(holder: SurfaceHolder) {
        val uri = ScreenUtils.getRawUri(R.raw.baby3_tencent_connect_net)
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
    // Stopping and releasing here frees the decoder when the surface goes away. Clearing the field
    // lets the next surfaceCreated build a fresh player.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (player != null) {
            player!!.stop()
        }
        if (player != null) {
            player!!.release()
        }
        player = null
    }

    companion object
}
