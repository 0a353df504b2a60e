/*
 * Reset-instructions screen that loops a bundled reset video on a SurfaceView and shows a title
 * and coloured tips. Its next button depends on the isRestWifi extra: when true it routes to the
 * Wi-Fi config page with smallImg, isRestWifi true and FLAG_AROUT "BABY2", otherwise it finishes
 * and returns to the screen that opened it. The MediaPlayer is built in surfaceCreated and
 * released in surfaceDestroyed, so playback follows the surface's lifetime.
 */
package com.bridarex.babypro2.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.SpanUtils;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;
import com.alibaba.android.arouter.launcher.ARouter;

import java.io.IOException;

public class BabyPro2ConnectResetActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener
        , SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, TitleLayout.OnRightViewClickListener {

    /**
     * Read from the extras at the end of onCreate; it stays false when there are no extras or no
     * key, as when the guide screen opens this one.
     */
    public boolean restWifi;
    public String smallImg;
    public MediaPlayer player;


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_next_wifi) {
            if (restWifi) {
                // This route sets FLAG_AROUT to the fixed value "BABY2" rather than forwarding
                // one, and marks the config as a reset.
                ARouter.getInstance().build("/app/ConfigWifiNewActivity")
                        .withString("smallImg", smallImg)
                        .withBoolean("isRestWifi", true)
                        .withString("FLAG_AROUT", "BABY2")
                        .navigation();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The first completion restarts playback and turns on looping, so later plays loop inside
        // the player with no further callback.
        mp.start();
        mp.setLooping(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //状态栏字体颜色
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        //状态栏背景颜色
        getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7, null));
        setContentView(R.layout.babypro2_activity_connect_reset);

        TitleLayout tlLinkGuide = findViewById(R.id.tl_link_guide);
        TextView tvNextWifi = findViewById(R.id.tv_next_wifi);
        TextView tvTips = findViewById(R.id.tv_01);
        TextView tvTitle = findViewById(R.id.tv_title);
        SurfaceView videoView = findViewById(R.id.tips_surface);

        tlLinkGuide.setOnLeftViewClickListener(this);
        tlLinkGuide.setOnRightViewClickListener(this);
        tvNextWifi.setOnClickListener(this);

        videoView.getHolder().addCallback(this);

        // In a Chinese locale only the first title string is shown, unstyled; otherwise both title
        // strings are appended in color_30.
        if (ScreenUtils.isChineseLocale(context)) {
            tvTitle.setText(getResources().getText(R.string.baby_connect_guide_reset_title));
        } else {
            SpanUtils
                    .with(tvTitle)
                    .append(getResources().getString(R.string.baby_connect_guide_reset_title))
                    .setForegroundColor(getResources().getColor(R.color.color_30))
                    .append(getResources().getString(R.string.baby_connect_guide_reset_title1))
                    .setForegroundColor(getResources().getColor(R.color.color_30))
                    .create();
        }

        // The tips are built as HTML: the first string plain, the second in red, the third in
        // grey, joined by spaces; the resource text itself is also parsed as HTML.
        tvTips.setText(Html.fromHtml(getResources().getString(R.string.baby_connect_guide_reset_tips) +
                " <font color='#F85555'>" + getResources().getString(R.string.baby_connect_guide_reset_tips1) +
                "</font> <font color='#909090'>" + getResources().getString(R.string.baby_connect_guide_reset_tips2) + "</font>"));

        // Without extras both fields keep their defaults, so next just finishes this screen.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            restWifi = bundle.getBoolean("isRestWifi", false);
            smallImg = bundle.getString("smallImg");
        }
    }

    @Override
    public void onLeftViewClick(View leftViewLeftLinear) {
        ActivityNavigator.finishActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        BabyPro2Application.setCurrentActivity(this);
    }

    @Override
    public void onRightViewClick(View rightViewLeftLinear) {
        X5WebLauncher.openGuidePage(context);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Builds an android.resource URI from the package name and the raw resource id of the
        // reset video.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.baby2_connect_reset;
        Uri uri = Uri.parse(path);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);

        try {
            player.setDataSource(this, uri);
            // The surface is attached before prepare so frames render into this holder.
            player.setSurface(holder.getSurface());
            player.prepare();

        } catch (IOException e) {
            e.printStackTrace();
        }
        player.start();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The null check and the reset to null mean the player is released once per surface, and
        // the next surfaceCreated builds a new one.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
