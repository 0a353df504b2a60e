/*
 * Shows device reset instructions as a locale-dependent title and a tips line built from HTML with
 * colored segments. The next button simply closes the screen, while the title-bar buttons either
 * leave through ActivityNavigator or open the guide page. The surface callback creates nothing,
 * and surfaceDestroyed only releases a media player if one has been assigned.
 */
package com.bridarex.babypro.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.SpanUtils;
import com.bridarex.babypro.R;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;

@Route(path = "/baby_pro/BabyProConnectResetActivity")
public class BabyProConnectResetActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, TitleLayout.OnRightViewClickListener {
    public String smallImg;

    public MediaPlayer mediaPlayer;

    public TitleLayout titleLayout;
    public TextView nextWifiButton, tipsText, titleText;
    public SurfaceView surfaceView;

    /**
     * Only smallImg is read; this screen does not use FLAG_AROUT.
     */
    private void readIntentExtras() {
        smallImg = getIntent().getStringExtra("smallImg");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_next_wifi) {
            // Closes with finish(), while the left title button uses
            // ActivityNavigator.finishActivity.
            finish();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        mediaPlayer.setLooping(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));
        setContentView(R.layout.babypro_activity_connect_reset);
        titleLayout = findViewById(R.id.tl_link_guide);
        nextWifiButton = findViewById(R.id.tv_next_wifi);
        tipsText = findViewById(R.id.tv_01);
        titleText = findViewById(R.id.tv_title);
        surfaceView = findViewById(R.id.tips_surface);
        readIntentExtras();

        titleLayout.setOnLeftViewClickListener(this);
        titleLayout.setOnRightViewClickListener(this);
        nextWifiButton.setOnClickListener(this);
        surfaceView.getHolder().addCallback(this);

        // For a Chinese locale the title is the plain reset-title text. Otherwise a span places
        // the reset title on one line and title1 after it, both in color_30.
        if (ScreenUtils.isChineseLocale(currentActivity)) {
            titleText.setText(getResources().getText(R.string.baby_connect_guide_reset_title));
        } else {
            SpanUtils.with(titleText)
                    .appendLine(getResources().getString(R.string.baby_connect_guide_reset_title))
                    .setForegroundColor(getResources().getColor(R.color.color_30))
                    .append(getResources().getString(R.string.baby_connect_guide_reset_title1))
                    .setForegroundColor(getResources().getColor(R.color.color_30))
                    .create();

        }
        // The three tips strings are joined into one HTML string, with the second and third
        // wrapped in font tags of different colors. Any markup characters in those resources are
        // therefore read as HTML.
        tipsText.setText(Html.fromHtml(getResources().getString(R.string.baby_connect_guide_reset_tips) +
                " <font color='#F85555'>" + getResources().getString(R.string.baby_connect_guide_reset_tips1)+ "</font> <font color='#909090'>" + getResources().getString(R.string.baby_connect_guide_reset_tips2) + "</font>"));

    }

    @Override
    public void onLeftViewClick(View view) {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onRightViewClick(View view) {
        // Opens the same guide page as the other setup screens.
        X5WebLauncher.openGuidePage(currentActivity);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Releases the player only if one has been assigned, then clears the reference.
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
