/*
 * An abstract RelativeLayout that builds the message video player. Each constructor ends in
 * initView, which inflates the player layout, adds it to this view and binds its widgets into
 * public fields in findViews. This object is the click listener for the five control buttons, but
 * its own onClick is empty, so subclasses decide what each tap does. The play and full-screen
 * states are kept as flags. setVideoPlaying and setFullScreen update those flags together with the
 * matching icon and visibility. fps defaults to 25 and is only stored and returned here.
 */
package com.landador.obvera.widget.msgVideoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.landador.obvera.R;
import com.tutk.IOTC.VideoMonitor;

public abstract class MessageVideoPlayerBase extends RelativeLayout implements View.OnClickListener {
	public Context context;
	
	// 普通布局的组件
	public ImageView bgView; //背景图片
	public ImageView snapView; //截图显示
	public ImageView videoStatusSwitch; //播放 / 暂停 按钮
	public ImageView audioSwitch; //声音切换控制按钮
	public TextView currentTimeText; //当前播放时间文本
	public TextView totalTimeText; //总播放时间文本
	public SeekBar seekBar; //播放进度条
	public ImageView fullScreenSwitch; //全屏 / 非全屏
	
	// 视频组件
	public ImageView loadingView; //加载时的提示图片
	public TextView loadingTipsText; //加载时的提示文本
	public LinearLayout proLoadingLayout;
	public 	CricleProgressBarTextView proLoadingView;
	public RelativeLayout videoArea;
	public RelativeLayout emptyLayout;
	public TextView tipsText; //提示文本
	public VideoMonitor videoPlayView;
	
	// 全屏时的组件
	public LinearLayout bottomControlLayout; //底边控制布局
	public RelativeLayout topTitleLayout; //最上方的标题布局
	public ImageView fullScreenBackButton; //全屏下显示的退出全屏的返回按钮
	public ImageView fullScreenDownloadButton;
	public TextView fullScreenTitleText; //全屏下的标题文本

	public boolean isVideoPlaying; //是否正在播放
	public boolean isLoading; //是否在加载视频
	public boolean isFullScreen; //是否为全屏
	
	public int fps = 25;
	
	public MessageVideoPlayerBase(Context context) {
		// The one- and two-argument constructors pass null attrs and a defStyle of 0 down to the
		// full constructor.
		this(context, null);
	}

	public MessageVideoPlayerBase(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MessageVideoPlayerBase(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// Widgets are bound during construction, so every field is set before any setter below can
		// be called.
		initView(context);
	}
	
	public void initView(Context context) {
		this.context = context;
		
		// Because the layout is inflated with no parent, the root's layout_ attributes are
		// dropped; addView then gives it default layout params.
		View view = inflate(context, R.layout.baby_view_message_video_player, null);
		this.addView(view);
		// findViews runs from the constructor, so a subclass override runs before that subclass's
		// own field initializers have run.
		findViews(view);
	}
	
	public void findViews(View view) {
		// Each cast assumes the id has this widget type. A missing id leaves its field null, and a
		// null button among those given click listeners here makes construction throw.
		videoPlayView = (VideoMonitor) view.findViewById(R.id.videoPlayer);
		videoStatusSwitch = (ImageView) view.findViewById(R.id.videoStatusSwitch);
		audioSwitch = (ImageView) view.findViewById(R.id.audioSwitch);
		fullScreenSwitch = (ImageView) view.findViewById(R.id.fullScreenSwitch);
		currentTimeText = (TextView) view.findViewById(R.id.current);
		totalTimeText = (TextView) view.findViewById(R.id.total);
		seekBar = (SeekBar) view.findViewById(R.id.progress);
		bgView = (ImageView) view.findViewById(R.id.iv_bg);
		snapView = (ImageView) view.findViewById(R.id.iv_snap);
		
		loadingView = (ImageView) view.findViewById(R.id.videoLoadingView);
		loadingTipsText = (TextView) view.findViewById(R.id.videoLoadingTips);
		proLoadingLayout = (LinearLayout) view.findViewById(R.id.proLoadingLayout);
		proLoadingView = (CricleProgressBarTextView) view.findViewById(R.id.proLoadingView);
		videoArea = (RelativeLayout) view.findViewById(R.id.videoArea);
		emptyLayout = (RelativeLayout) view.findViewById(R.id.emptyLayout);
		tipsText = (TextView) view.findViewById(R.id.tipsMessage);
		
		// Clicks from all five buttons arrive at onClick, where subclasses tell them apart by view
		// id.
		videoStatusSwitch.setOnClickListener(this);
		audioSwitch.setOnClickListener(this);
		fullScreenSwitch.setOnClickListener(this);
		
		bottomControlLayout = (LinearLayout) view.findViewById(R.id.bottomControlLayout);
		topTitleLayout = (RelativeLayout) view.findViewById(R.id.topTitleLayout);
		fullScreenTitleText = (TextView) view.findViewById(R.id.fullScreenTitle);
		fullScreenBackButton = (ImageView) view.findViewById(R.id.fullScreenBack);
		fullScreenBackButton.setOnClickListener(this);
		fullScreenDownloadButton = (ImageView) view.findViewById(R.id.fullScreenDownload);
		fullScreenDownloadButton.setOnClickListener(this);
		
		// Both flags are still false here, so the stop icon and the non-full-screen layout are
		// shown at first.
		setVideoPlaying(isLoading);
		setFullScreen(isFullScreen);
	}
	
	public boolean isFullScreen() {
		return isFullScreen;
	}
	
	public boolean isVideoPlaying() {
		return isVideoPlaying;
	}

	public ImageView getBgView() {
		return bgView;
	}

	public int getFps() {
		return fps;
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}
	
	public ImageView getSnapIv() {
		return snapView;
	}
	
	public VideoMonitor getVideoPlayView() {
		return videoPlayView;
	}

	/**
	 * Left empty so that subclasses decide what each click does.
	 */
	@Override
	public void onClick(View v) {}
	
	/*** 设置当前时间 ***/
	public void setCurTime(String curTime) {
		currentTimeText.setText(curTime);
	}

	public void setFps(int fps) {
		this.fps = fps;
	}

	public void setFullScreen(boolean fullScreen) {
		this.isFullScreen = fullScreen;
		
		// Full screen shows the title bar and hides the switch. Leaving it hides the title bar and
		// restores the switch with its full-screen icon.
		if (isFullScreen) {
			topTitleLayout.setVisibility(View.VISIBLE);
			fullScreenSwitch.setVisibility(View.GONE);
		} else {
			topTitleLayout.setVisibility(View.GONE);
			fullScreenSwitch.setVisibility(View.VISIBLE);
			fullScreenSwitch.setImageResource(R.drawable.camera_ic_full);
		}
	}
	
	/*** 设置最大播放进度 ***/
	public void setMaxPlayProgress(int progress) {
		// Sets the top of the seek bar's range; setPlayProgress values are read against it.
		seekBar.setMax(progress);
	}
	
	/*** 设置播放进度 ***/
	public void setPlayProgress(int progress) {
		seekBar.setProgress(progress);
	}
	
	/*** 设置全屏标题文本 ***/
	public void setTitle(String title) {
		// The null check lets the title call go through safely even when the layout has no
		// fullScreenTitle view.
		if (fullScreenTitleText != null) {
			fullScreenTitleText.setText(title);
		}
	}
	
	/*** 设置总播放时间 ***/
	public void setTotalTime(String totalTime) {
		totalTimeText.setText(totalTime);
	}
	
	/*** 设置视频区域播放按钮的背景 ***/
	public void setVideoPlaying(boolean isVideoPlaying) {
		this.isVideoPlaying = isVideoPlaying;
		// The subclass reads this flag on a tap to choose between asking the listener to play or
		// to pause.
		if (isVideoPlaying) {
			videoStatusSwitch.setImageResource(R.drawable.video_play_icon_new);
		} else {
			videoStatusSwitch.setImageResource(R.drawable.video_stop_icon_new);
		}
	}
}
