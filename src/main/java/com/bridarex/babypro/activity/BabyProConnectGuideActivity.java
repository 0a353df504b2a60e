/*
 * Plays a looping connection video on a SurfaceView and shows styled setup instructions. The media
 * player lives only while the surface exists: it is created in surfaceCreated and released in
 * surfaceDestroyed. The next button asks PermissionHelper for location access, and its callback
 * routes to /app/ConfigWifiNewActivity with the smallImg and FLAG_AROUT values read in onCreate.
 * The tips link routes to /baby/BabyConnectResetActivity with only the flag.
 */
package com.bridarex.babypro.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SpanUtils;
import com.bridarex.babypro.R;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;

import app.permission.PermissionHelper;

import java.io.IOException;

public class BabyProConnectGuideActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, TitleLayout.OnRightViewClickListener {
    public String smallImg;
    /**
     * Either extra may be null when the launching intent lacks it, and it is forwarded as is.
     */
    public String flagAround;

    public MediaPlayer mediaPlayer;
    public TitleLayout titleLayout;
    public TextView nextWifiButton, tipsText, tipsButton;
    public SurfaceView surfaceView;

    private void readIntentExtras() {
        Intent intent = getIntent();
        smallImg = intent.getStringExtra("smallImg");
        flagAround = intent.getStringExtra("FLAG_AROUT");
    }

    /**
     * Serves as the callback for PermissionHelper.requestLocation and forwards both stored extras
     * to the Wi-Fi setup route.
     */
    private void navigateToConfigWifi(boolean granted) {
        ARouter.getInstance().build("/app/ConfigWifiNewActivity").withString("smallImg", smallImg).withString("FLAG_AROUT", flagAround).navigation();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_next_wifi) {
            PermissionHelper.requestLocation(this, this::navigateToConfigWifi);
        } else if (v.getId() == R.id.ctv_tips) {
            ARouter.getInstance().build("/baby/BabyConnectResetActivity").withString("FLAG_AROUT", flagAround).navigation();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // After the first playthrough the video restarts and looping is switched on, so later
        // plays repeat without this callback.
        mediaPlayer.start();
        mediaPlayer.setLooping(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));
        setContentView(R.layout.babypro_activity_connect_guide);
        titleLayout = findViewById(R.id.tl_link_guide);
        nextWifiButton = findViewById(R.id.tv_next_wifi);
        surfaceView = findViewById(R.id.tips_surface);
        tipsText = findViewById(R.id.tv_01);
        tipsButton = findViewById(R.id.ctv_tips);
        // The extras are read in onCreate, before any click can forward them.
        readIntentExtras();

        titleLayout.setOnLeftViewClickListener(this);
        titleLayout.setOnRightViewClickListener(this);
        tipsButton.setOnClickListener(this);
        nextWifiButton.setOnClickListener(this);
        surfaceView.getHolder().addCallback(this);

        // Builds two lines: the first string on its own line in color_30, then the second string
        // in color_30 followed by the third in color_delete_red_bg.
        SpanUtils.with(tipsText)
                .appendLine(getResources().getString(R.string.baby_connect_guide))
                .setForegroundColor(getResources().getColor(R.color.color_30))
                .append(getResources().getString(R.string.baby_connect_guide2))
                .setForegroundColor(getResources().getColor(R.color.color_30))
                .append(getResources().getString(R.string.baby_connect_guide1))
                .setForegroundColor(getResources().getColor(R.color.color_delete_red_bg))
                .create();

        // Underline is added to the existing paint flags.
        tipsButton.getPaint().setFlags(tipsButton.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void onLeftViewClick(View view) {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onRightViewClick(View view) {
        // currentActivity comes from BaseActivity.
        X5WebLauncher.openGuidePage(currentActivity);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The video is addressed as an android.resource URI made from the package name and the raw
        // resource id.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.babypro_connect_net);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(BabyProConnectGuideActivity.this, uri);
            // The surface is attached before prepare so the video renders into the SurfaceView.
            mediaPlayer.setSurface(holder.getSurface());
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Stops and releases the player, then nulls it so a repeated call does nothing; the next
     * surfaceCreated builds a new one.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
