/*
 * Shows a setup guide screen that plays a looping video from a raw resource on a SurfaceView. Its
 * next button asks for location permission and then routes to the Wi-Fi configuration screen. An
 * underlined tips text opens the reset guide. onCreate reads the smallImg and FLAG_AROUT extras
 * and wires up the title bar, the buttons and the surface callback. The MediaPlayer exists only
 * while the surface does, since it is created in surfaceCreated and released in surfaceDestroyed.
 */
package com.bridarex.screen.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import app.permission.PermissionHelper;

import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;
import com.bridarex.screen.R;

import com.alibaba.android.arouter.launcher.ARouter;

public class ScreenCameraLinkGuideActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, TitleLayout.OnRightViewClickListener {
    /**
     * Null whenever no surface exists, because surfaceDestroyed nulls it after release, which
     * makes a second destroy a no-op.
     */
    public MediaPlayer player;

    public String smallImg;
    /**
     * Read from the FLAG_AROUT extra and forwarded under the same key. It, like smallImg, is null
     * if the starting Intent lacked it.
     */
    public String flagAbout;

    private void initData() {
        Intent intent = getIntent();
        smallImg = intent.getStringExtra("smallImg");
        flagAbout = intent.getStringExtra("FLAG_AROUT");
    }

    private void goConfigWifi(boolean granted) {
        // Both extras are forwarded to the routed screen under the keys they arrived with.
        ARouter.getInstance().build("/baby/BabyConfigWifiActivity")
                .withString("smallImg", smallImg)
                .withString("FLAG_AROUT", flagAbout)
                .navigation();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_next_wifi) {
            // The route runs inside the permission callback, so the Wi-Fi screen opens only after
            // the location request has completed.
            PermissionHelper.requestLocation(this, granted -> ScreenCameraLinkGuideActivity.this.goConfigWifi(granted));
        } else if (v.getId() == R.id.ctv_tips) {
            ActivityNavigator.startActivity(this, ScreenCameraResetActivity.class, null);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player restarts before looping is enabled, so the first completion replays the clip
        // and later plays loop with no further completion callbacks.
        mp.start();
        mp.setLooping(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // status bar color
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));
        setContentView(R.layout.screen_activity_connect_guide);
        TitleLayout tl_link_guide = findViewById(R.id.tl_link_guide);
        TextView v_reset = findViewById(R.id.tv_next_wifi);
        SurfaceView sv_tips = findViewById(R.id.tips_surface);
        TextView tv_tips = findViewById(R.id.ctv_tips);
        initData();
        tl_link_guide.setOnLeftViewClickListener(this);
        tl_link_guide.setOnRightViewClickListener(this);
        v_reset.setOnClickListener(this);
        tv_tips.setOnClickListener(this);
        // Playback setup waits for surfaceCreated, because the player needs a live Surface to draw
        // on.
        sv_tips.getHolder().addCallback(this);

        // ORs the underline flag into the existing paint flags rather than replacing them, which
        // keeps flags such as anti-aliasing that were already set.
        tv_tips.getPaint().setFlags(tv_tips.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void onLeftViewClick(View v) {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onRightViewClick(View v) {
        X5WebLauncher.openHelpPage(mContext);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Builds an android.resource URI from the package name and the raw id, which lets
        // MediaPlayer read the bundled clip.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.screen_connect_net);
        player = new MediaPlayer();
        // The completion listener is set before start, so the first completion is not missed.
        player.setOnCompletionListener(ScreenCameraLinkGuideActivity.this);
        // 设置播放的视频源
        try {
            player.setDataSource(ScreenCameraLinkGuideActivity.this, uri);
            // The surface is attached before prepare, so decoded frames go to the SurfaceView.
            player.setSurface(holder.getSurface());
            // 准备播放
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 开始播放
        player.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Guards against a destroy that arrives when no player was created or one that was already
        // released.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

}
