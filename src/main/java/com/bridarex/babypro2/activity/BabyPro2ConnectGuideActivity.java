/*
 * Guide screen shown before Wi-Fi setup, reachable through the
 * "/baby22/BabyPro2ConnectGuideActivity" route. It loops a bundled instruction video on a
 * SurfaceView, colours the three-part guide text, and underlines a tips link that opens the reset
 * screen. The next button asks for location permission through PermissionHelper and then routes to
 * the Wi-Fi config page, forwarding the smallImg and FLAG_AROUT extras it received. The
 * MediaPlayer follows the surface: it is built in surfaceCreated and released in surfaceDestroyed.
 */
package com.bridarex.babypro2.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.permission.PermissionHelper;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.SpanUtils;
import com.bridarex.babypro2.R;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.baselib.base.BaseActivity;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.x5web.X5WebLauncher;
import com.alibaba.android.arouter.launcher.ARouter;

import java.io.IOException;

@Route(path = "/baby22/BabyPro2ConnectGuideActivity")
public class BabyPro2ConnectGuideActivity extends BaseActivity implements TitleLayout.OnLeftViewClickListener
        , SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, TitleLayout.OnRightViewClickListener {

    public MediaPlayer player;
    public String smallImg;
    public String flag;

    /**
     * Both extras are only stored for forwarding to the Wi-Fi config page; a missing extra is
     * stored and forwarded as null.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        smallImg = intent.getStringExtra("smallImg");
        flag = intent.getStringExtra("FLAG_AROUT");
    }

    /**
     * Passed as the callback to PermissionHelper.requestLocation; it forwards both stored extras
     * through ARouter.
     */
    private void openWifiConfig(boolean ok) {
        ARouter.getInstance().build("/app/ConfigWifiNewActivity")
                .withString("smallImg", smallImg)
                .withString("FLAG_AROUT", flag)
                .navigation();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_next_wifi) {
            PermissionHelper.requestLocation(this, this::openWifiConfig);
        } else if (v.getId() == R.id.ctv_tips) {
            // The reset screen is opened with no extras, so its isRestWifi stays false and its
            // next button just finishes back to this screen.
            ActivityNavigator.startActivity(this, BabyPro2ConnectResetActivity.class, null);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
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
        setContentView(R.layout.babypro2_activity_connect_guide);

        TitleLayout tlLinkGuide = findViewById(R.id.tl_link_guide);
        TextView tvNextWifi = findViewById(R.id.tv_next_wifi);
        SurfaceView videoView = findViewById(R.id.tips_surface);
        TextView tvGuide = findViewById(R.id.tv_01);
        TextView ctvTips = findViewById(R.id.ctv_tips);

        // Extras are read before any click listener is attached, so the fields are set before
        // navigation can use them.
        readIntentExtras();

        tlLinkGuide.setOnLeftViewClickListener(this);
        tlLinkGuide.setOnRightViewClickListener(this);
        ctvTips.setOnClickListener(this);
        tvNextWifi.setOnClickListener(this);

        // The player is only created once the surface exists, so video playback follows the
        // surface's lifetime.
        videoView.getHolder().addCallback(this);

        SpanUtils
                .with(tvGuide)
                .append(getResources().getString(R.string.baby_connect_guide))
                .setForegroundColor(getResources().getColor(R.color.color_30))
                .append(getResources().getString(R.string.baby_connect_guide2))
                .setForegroundColor(getResources().getColor(R.color.color_30))
                .append(getResources().getString(R.string.baby_connect_guide1))
                .setForegroundColor(getResources().getColor(R.color.color_delete_red_bg))
                .create();

        //TextView 加下划线
        ctvTips.getPaint().setFlags(ctvTips.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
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
        // bundled video.
        String path = "android.resource://" + getPackageName() + "/" + R.raw.baby2_connect_net;
        Uri uri = Uri.parse(path);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);

        try {
            player.setDataSource(this, uri);
            // The surface is set before prepare so video frames are drawn into this holder.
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
        // The null check and the reset to null mean a destroyed surface releases the player once,
        // and a new surface builds a fresh one.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
