/*
 * Shows a reset guide for the chair: a light status bar, a title, a tip line and a bundled video
 * that loops on a SurfaceView. The video player exists only while the surface does. It is built,
 * bound and prepared in surfaceCreated, and stopped and released in surfaceDestroyed. The back
 * arrow and the "next" text close the page, and the right title button opens a guide web page.
 */
package com.bridarex.chair.activity;

import android.content.Intent;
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
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.chair.R;
import com.bridarex.device.x5web.X5WebLauncher;

import java.io.IOException;

@Route(path = "/chair/ChairConnectResetActivity")
public class ChairConnectResetActivity extends BaseActivity
        implements TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback, MediaPlayer.OnCompletionListener,
        TitleLayout.OnRightViewClickListener {

    public TitleLayout titleLayout;
    public TextView nextWifiText;
    public TextView tipsText;
    public TextView titleText;
    public SurfaceView tipsSurface;
    public MediaPlayer mediaPlayer;
    /**
     * Filled from the "smallImg" intent extra in onCreate.
     */
    public String smallImgPath;
    public Uri videoUri;

    private void readSmallImgExtra() {
        Intent intent = getIntent();
        smallImgPath = intent.getStringExtra("smallImg");
    }

    @Override
    public void onClick(View v) {
        // Only the next-wifi text is handled here, and it closes this page.
        if (v.getId() == R.id.tv_next_wifi) {
            finish();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Runs when the first pass of the video ends; it restarts playback and turns on looping,
        // so later passes repeat inside the player without coming back here.
        mp.start();
        mp.setLooping(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // Dark status bar icons over the light status bar color
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));
        setContentView(R.layout.chair_activity_connect_reset);
        titleLayout = findViewById(R.id.tl_link_guide);
        nextWifiText = findViewById(R.id.tv_next_wifi);
        tipsText = findViewById(R.id.tv_01);
        titleText = findViewById(R.id.tv_title);
        tipsSurface = findViewById(R.id.tips_surface);
        readSmallImgExtra();

        titleLayout.setOnLeftViewClickListener(this);
        titleLayout.setOnRightViewClickListener(this);
        nextWifiText.setOnClickListener(this);
        // With this callback, the player is created only once the surface exists, in
        // surfaceCreated, and not during onCreate.
        tipsSurface.getHolder().addCallback(this);

        // In a Chinese locale the single title string is used; otherwise the two title parts are
        // joined through SpanUtils, both in the same color.
        if (ScreenUtils.isChineseLocale(context)) {
            titleText.setText(getResources().getText(R.string.baby_connect_guide_reset_title));
        } else {
            SpanUtils.with(titleText)
                    .append(getResources().getString(R.string.baby_connect_guide_reset_title))
                    .setForegroundColor(getResources().getColor(R.color.color_30))
                    .append(getResources().getString(R.string.baby_connect_guide_reset_title1))
                    .setForegroundColor(getResources().getColor(R.color.color_30))
                    .create();
        }

        tipsText.setText(getResources().getString(R.string.chair_connect_guide_reset_tips));
    }

    @Override
    public void onLeftViewClick(View v) {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onRightViewClick(View v) {
        X5WebLauncher.openGuidePage(context);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        videoUri = Uri
                .parse("android.resource://" + getPackageName() + "/" + R.raw.chair_connect_reset);
        mediaPlayer = new MediaPlayer();
        // The listener is set before start so the end of the first pass reaches onCompletion.
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(this, videoUri);
            // Output goes to this holder's Surface; prepare() is synchronous, so start can follow
            // it directly.
            mediaPlayer.setSurface(holder.getSurface());
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The null check makes a second destroy do nothing, and clearing the field drops the
        // released player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
