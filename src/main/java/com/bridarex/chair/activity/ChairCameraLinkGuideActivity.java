/*
 * Guide screen shown before Wi-Fi setup. It displays a colored instruction text, plays a bundled
 * video on a SurfaceView in a loop, and offers three ways on: the next setup step, a reset help
 * page and a web guide from the title's right button. The route flag and small image path read
 * from the intent are only carried forward to the next screens. The MediaPlayer lives with the
 * surface: surfaceCreated builds and starts it, and surfaceDestroyed releases it, so it is rebuilt
 * each time the surface comes back.
 */
package com.bridarex.chair.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.SpanUtils;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.chair.R;
import com.bridarex.device.x5web.X5WebLauncher;

import app.permission.PermissionHelper;
import com.alibaba.android.arouter.launcher.ARouter;

import java.io.IOException;

/**
 * 连接引导页面
 */
@Route(path = "/chair/ChairCameraLinkGuideActivity")
public class ChairCameraLinkGuideActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, TitleLayout.OnRightViewClickListener {

    public TitleLayout titleLayout;
    public TextView nextWifiButton;
    public TextView guideTextView;

    public TextView tipsButton;

    public String smallImagePath;

    public SurfaceView tipsSurface;

    public MediaPlayer mediaPlayer;

    public String routeFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);// 设置状态栏黑色字体
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));

        setContentView(R.layout.chair_activity_connect_guide);

        titleLayout = findViewById(R.id.tl_link_guide);
        nextWifiButton = findViewById(R.id.tv_next_wifi);
        tipsSurface = findViewById(R.id.tips_surface);
        guideTextView = findViewById(R.id.tv_01);
        tipsButton = findViewById(R.id.ctv_tips);

        // Reads the extras before any listener can fire, so the click handlers already see
        // routeFlag and smallImagePath.
        readIntent();
        titleLayout.setOnLeftViewClickListener(this);
        titleLayout.setOnRightViewClickListener(this);
        tipsButton.setOnClickListener(this);
        nextWifiButton.setOnClickListener(this);
        // Registering the callback is what triggers surfaceCreated, and so video playback, once
        // the surface exists.
        tipsSurface.getHolder().addCallback(this);

        // Joins three string resources into one text: the first two are drawn in color_30 and the
        // last in the red delete color.
        SpanUtils.with(guideTextView)
                .append(getResources().getString(R.string.baby_connect_guide))
                .setForegroundColor(getResources().getColor(R.color.color_30))
                .append(getResources().getString(R.string.baby_connect_guide2))
                .setForegroundColor(getResources().getColor(R.color.color_30))
                .append(getResources().getString(R.string.baby_connect_guide1))
                .setForegroundColor(getResources().getColor(R.color.color_delete_red_bg))
                .create();

        // ORs the underline flag into the existing paint flags, so the flags already set on the
        // paint are kept.
        tipsButton.getPaint().setFlags(tipsButton.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    private void readIntent() {

        Intent intent = getIntent();
        smallImagePath = intent.getStringExtra("smallImg");
        routeFlag = intent.getStringExtra("FLAG_AROUT");
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.tv_next_wifi) {
            // The next step goes through a location permission request first, and its result is
            // handed to startDeviceConfig.
            PermissionHelper.requestLocation(this, this::startDeviceConfig);
        } else if (v.getId() == R.id.ctv_tips) {

            // Opens the reset help page by route path and passes the same route flag on.
            ARouter.getInstance().build("/chair/ChairConnectResetActivity")
                    .withString("FLAG_AROUT", routeFlag)
                    .navigation();
        }
    }

    private void startDeviceConfig(boolean granted) {
        DeviceConfigWifiNotSupport5GActivity.start(this, routeFlag, smallImagePath);
    }

    @Override
    public void onLeftViewClick(View view) {

        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Builds an android.resource URI for the bundled raw video from the package name and the
        // resource id.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chair_connect_net);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);

        try {
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.setSurface(holder.getSurface());
            // prepare() runs synchronously, so by the time start() is called below the player is
            // ready when no IOException was thrown.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mediaPlayer.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            // The player is stopped, released and cleared here, so the next surfaceCreated makes a
            // fresh one rather than reusing a released instance.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the first play ends, the video restarts by hand, and looping is switched on so
        // later plays repeat without this callback.
        mp.start();
        mp.setLooping(true);
    }

    @Override
    public void onRightViewClick(View view) {
        X5WebLauncher.openGuidePage(this);
    }
}
