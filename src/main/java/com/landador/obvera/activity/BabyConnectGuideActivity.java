/*
 * Shows the first step of camera network setup: a looping instruction video on a SurfaceView, a
 * guide text in three colored parts and an underlined link to the reset guide. The video player
 * exists only between surfaceCreated and surfaceDestroyed, so each new surface gets a new player.
 * The next button asks for location permission and then routes to the Wi-Fi form with the BABYCAM
 * flag and the device image path read from the launching intent.
 */
package com.landador.obvera.activity;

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
import com.bridarex.device.x5web.X5WebLauncher;
import com.landador.obvera.R;

import app.permission.PermissionHelper;

import com.alibaba.android.arouter.launcher.ARouter;

import java.io.IOException;

@Route(path = "/baby/BabyConnectGuideActivity")
public class BabyConnectGuideActivity extends BaseActivity
			implements TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback,
			MediaPlayer.OnCompletionListener, TitleLayout.OnRightViewClickListener {
	public TextView nextWifiButton;
	public TitleLayout titleLayout;
	public SurfaceView surfaceView;
	public MediaPlayer mediaPlayer;
	public TextView guideText;
	public TextView tipsView;
	/**
	 * Device image path from the smallImg extra, forwarded to the Wi-Fi form; null if the extra is
	 * absent.
	 */
	public String smallImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(
				//将状态栏字体，状态栏icon，底部软键盘字体及icon设置为lightMode(字体颜色为黑色) 表示View为黑色
				View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7,null));
		setContentView(R.layout.baby_activity_connect_guide);
		titleLayout = findViewById(R.id.tl_link_guide);
		nextWifiButton = findViewById(R.id.tv_next_wifi);
		surfaceView = findViewById(R.id.tips_surface);
		guideText = findViewById(R.id.tv_01);
		tipsView = findViewById(R.id.ctv_tips);

		//获取上一页面传来的意图的数据
		readSmallImage();

		titleLayout.setOnLeftViewClickListener(this);
		titleLayout.setOnRightViewClickListener(this);
		tipsView.setOnClickListener(this);
		nextWifiButton.setOnClickListener(this);
		surfaceView.getHolder().addCallback(this);
		// The first part ends with a line break; the third part uses the red delete color to stand
		// out from the two color_30 parts.
		SpanUtils.with(guideText).appendLine(getResources().getString(R.string.baby_connect_guide)).setForegroundColor(getResources().getColor(R.color.color_30))
				.append(getResources().getString(R.string.baby_connect_guide2)).setForegroundColor(getResources().getColor(R.color.color_30))
				.append(getResources().getString(R.string.baby_connect_guide1)).setForegroundColor(getResources().getColor(R.color.color_delete_red_bg))
				.create();
		// ORs the underline bit into the existing paint flags so any flags already set are kept.
		tipsView.getPaint().setFlags(tipsView.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

	}

	//获取上一页面传来的意图的数据
	private void readSmallImage() {
		smallImage = getIntent().getStringExtra("smallImg");
	}

	@Override
	public void onLeftViewClick(View leftView) {
		//返回上一页
		ActivityNavigator.finishActivity(this);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The first completion restarts playback and turns on looping, after which the player
		// loops on its own without calling here again.
		mediaPlayer.start();
		mediaPlayer.setLooping(true);
	}

	@Override
	public void onRightViewClick(View rightView) {
		X5WebLauncher.openHelpPage(mContext);
	}

	/**
	 * The granted value is not read, so the route to the form is built whenever the permission
	 * callback calls this.
	 */
	private void navigateToWifiConfig(boolean granted) {
		ARouter.getInstance().build("/baby/BabyConfigWifiActivity").withString("smallImg",smallImage).
				withString("FLAG_AROUT","BABYCAM").navigation();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tv_next_wifi) {
			PermissionHelper.requestLocation(this,
					granted -> navigateToWifiConfig(granted));

		} else if (view.getId() == R.id.ctv_tips) {
			// The reset guide gets BABYCAM so that it plays the camera reset video.
			ARouter.getInstance().build("/baby/BabyConnectResetActivity").withString("FLAG_AROUT","BABYCAM")
					.navigation();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Raw resource URI built from the package name and resource id; prepare runs
		// synchronously, so start follows on the same thread.
		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.baby_connect_net);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		try {
			mediaPlayer.setDataSource(this, uri);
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

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops and releases the player along with the surface; the null check keeps a second
		// destroy from touching a released player, and surfaceCreated builds a fresh one.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}
}
