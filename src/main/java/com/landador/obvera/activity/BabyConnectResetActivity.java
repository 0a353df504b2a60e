/*
 * Shows the reset instructions for a baby camera: a title, a tip line with colored parts and a
 * looping video picked by the entry flag. The flag and image path are read from the intent before
 * the surface callback is registered, because surfaceCreated uses the flag to choose the BABYCAM
 * video or, for any other flag including none, the babypro one. The next button only closes the
 * screen and returns to whichever screen opened it.
 */
package com.landador.obvera.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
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
import com.bridarex.device.x5web.X5WebLauncher;
import com.landador.obvera.R;

import java.io.IOException;

@Route(path = "/baby/BabyConnectResetActivity")
public class BabyConnectResetActivity extends BaseActivity
	implements TitleLayout.OnLeftViewClickListener, SurfaceHolder.Callback,
			MediaPlayer.OnCompletionListener, TitleLayout.OnRightViewClickListener {
	public TextView nextButton;
	public TitleLayout titleLayout;
	public SurfaceView surfaceView;
	public MediaPlayer mediaPlayer;
	public TextView tipsText;
	public TextView titleText;
	public String smallImage;
	/**
	 * FLAG_AROUT extra: BABYCAM selects the camera reset video, and any other value, null
	 * included, selects the babypro one.
	 */
	public String entryFlag;
	public Uri videoUri;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(
				//将状态栏字体，状态栏icon，底部软键盘字体及icon设置为lightMode(字体颜色为黑色) 表示View为黑色
				View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		getWindow().setStatusBarColor(getResources().getColor(R.color.color_F7,null));
		setContentView(R.layout.baby_activity_connect_reset);
		titleLayout = findViewById(R.id.tl_link_guide);
		nextButton = findViewById(R.id.tv_next_wifi);
		tipsText = findViewById(R.id.tv_01);
		titleText = findViewById(R.id.tv_title);
		surfaceView = findViewById(R.id.tips_surface);

		readIntentExtras();

		titleLayout.setOnLeftViewClickListener(this);
		titleLayout.setOnRightViewClickListener(this);
		nextButton.setOnClickListener(this);
		surfaceView.getHolder().addCallback(this);

		// A Chinese locale gets the single title string; other locales get it plus a second line
		// from the title1 string.
		if (ScreenUtils.isChineseLocale(mContext)) {
			titleText.setText(getResources().getText(R.string.baby_connect_guide_reset_title));
		} else {
			SpanUtils.with(titleText).appendLine(getResources().getString(R.string.baby_connect_guide_reset_title)).setForegroundColor(getResources().getColor(R.color.color_30))
					.append(getResources().getString(R.string.baby_connect_guide_reset_title1)).setForegroundColor(getResources().getColor(R.color.color_30))
					.create();
		}
		// The tips are joined as HTML so that Html.fromHtml can color the second part #F85555 and
		// the third #909090, each after a space, while the first part keeps the view's own color.
		String babyCamreaTip = getResources().getString(R.string.baby_connect_guide_reset_tips) + " <font color='#F85555'>" +
				getResources().getString(R.string.baby_connect_guide_reset_tips1) + "</font>" + " <font color='#909090'>" +
				getResources().getString(R.string.baby_connect_guide_reset_tips2) + "</font>";


		tipsText.setText(Html.fromHtml(babyCamreaTip));

	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		smallImage = intent.getStringExtra("smallImg");
		entryFlag = intent.getStringExtra("FLAG_AROUT");
	}

	@Override
	public void onLeftViewClick(View leftView) {
		//返回上一页
		ActivityNavigator.finishActivity(this);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// After the first completion looping is switched on, so later loops play without this
		// callback.
		mediaPlayer.start();
		mediaPlayer.setLooping(true);
	}

	@Override
	public void onRightViewClick(View rightView) {
		X5WebLauncher.openHelpPage(mContext);
	}


	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tv_next_wifi) {
			// Closes this screen only; no result is set.
			this.finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Relies on readIntentExtras having run in onCreate before the callback was added, so
		// entryFlag is already read here.
		if ("BABYCAM".equals(entryFlag)){
		videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.baby_connect_reset);
		} else{
		videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.babypro_connect_reset);}

		// A new player per surface; surfaceDestroyed releases it and sets the field to null.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		try {
			mediaPlayer.setDataSource(this, videoUri);
			//设置视频在蓝图上(surface)播放
			mediaPlayer.setSurface(holder.getSurface());
			//准备开始
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//自动开启播放
		mediaPlayer.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();// 停止播放
			mediaPlayer.release();// 销毁,释放资源
			mediaPlayer = null;// 置空
		}
	}
}
