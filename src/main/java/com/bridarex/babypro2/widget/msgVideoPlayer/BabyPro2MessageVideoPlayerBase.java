/*
 * An abstract RelativeLayout that inflates the player layout, stores its child views in public
 * fields, and keeps the playing and full-screen flags in step with the icons and bars that show
 * them. The one- and two-argument constructors hand off to the three-argument one, which calls
 * inflateView, which calls bindViews. Because bindViews is overridable and runs inside the
 * constructor, subclass overrides run before the subclass field initializers. A field assigned in
 * such an override keeps its value only if it has no initializer. Clicks on the bound controls go
 * to onClick, which is empty here and is given meaning by subclasses.
 */
package com.bridarex.babypro2.widget.msgVideoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridarex.babypro2.R;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.simtutk.widget.SVideoMonitor;

public abstract class BabyPro2MessageVideoPlayerBase extends RelativeLayout implements View.OnClickListener {
	/**
	 * Defaults to 25; in this class it is only stored and returned.
	 */
	public int fps = 25;
	public Context context;
	public SVideoMonitor videoPlayer;          //视频框
	public ImageView snapView;            //截图的ImageView
	public ImageView videoStatusSwitch;    //播放/停止的按钮
	public ImageView audioSwitch;          //声音打开关闭的按钮
	public ImageView fullScreenSwitch;     //全屏切换的按钮

	public TextView currentTimeView;       //当前播放时间Tv
	public TextView totalTimeView;         //总时间Tv
	public SeekBar progressBar;            //播放进度条

	public ImageView bgView;                //视频背景View

	public CricleProgressBarTextView proLoadingView;      //progress视频界面
	public LinearLayout proLoadingLayout;    //progress视频界面
	public ImageView loadingView;            //buffer播放背景
	public TextView loadingTipsView;         //buffer的loading

	public RelativeLayout videoArea;
	public RelativeLayout emptyLayout;
	public TextView tipsView;

	public boolean videoPlaying;
	public boolean loading;
	public boolean fullScreen;

	//顶部播放信息
	public LinearLayout bottomControlLayout;
	public RelativeLayout topTitleLayout;  //标题
	public ImageView fullScreenBack;
	public ImageView fullScreenDownload;
	public TextView fullScreenTitleView;

	public BabyPro2MessageVideoPlayerBase(Context context) {
		this(context, null);
	}

	public BabyPro2MessageVideoPlayerBase(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BabyPro2MessageVideoPlayerBase(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		inflateView(context);
	}

	public void inflateView(Context context) {
		this.context = context;
		// The layout is inflated with no parent and then added with addView, so it gets this
		// RelativeLayout's default layout parameters.
		View rootView = View.inflate(context, R.layout.babypro2_view_message_video_player, null);
		this.addView(rootView);
		bindViews(rootView);
	}

	public void bindViews(View rootView) {
		videoPlayer = rootView.findViewById(R.id.videoPlayer);
		videoStatusSwitch = rootView.findViewById(R.id.videoStatusSwitch);
		audioSwitch = rootView.findViewById(R.id.audioSwitch);
		fullScreenSwitch = rootView.findViewById(R.id.fullScreenSwitch);

		currentTimeView = rootView.findViewById(R.id.current);
		totalTimeView = rootView.findViewById(R.id.total);
		progressBar = rootView.findViewById(R.id.progress);

		bgView = rootView.findViewById(R.id.iv_bg);
		snapView = rootView.findViewById(R.id.iv_snap);
		loadingView = rootView.findViewById(R.id.videoLoadingView);
		loadingTipsView = rootView.findViewById(R.id.videoLoadingTips);

		proLoadingLayout = rootView.findViewById(R.id.proLoadingLayout);
		proLoadingView = rootView.findViewById(R.id.proLoadingView);

		videoArea = rootView.findViewById(R.id.videoArea);
		emptyLayout = rootView.findViewById(R.id.emptyLayout);
		tipsView = rootView.findViewById(R.id.tipsMessage);

		// Only these three buttons, plus the back and download buttons, use this view as their
		// click listener.
		videoStatusSwitch.setOnClickListener(this);
		audioSwitch.setOnClickListener(this);
		fullScreenSwitch.setOnClickListener(this);

		bottomControlLayout = rootView.findViewById(R.id.bottomControlLayout);
		topTitleLayout = rootView.findViewById(R.id.topTitleLayout);
		fullScreenTitleView = rootView.findViewById(R.id.fullScreenTitle);
		fullScreenBack = rootView.findViewById(R.id.fullScreenBack);
		fullScreenBack.setOnClickListener(this);
		fullScreenDownload = rootView.findViewById(R.id.fullScreenDownload);
		fullScreenDownload.setOnClickListener(this);

		// loading is still false at this point, so the switch starts with the stop icon.
		setVideoPlaying(loading);
		// Applies the default false, which hides the title bar and shows the full-screen button.
		setFullScreen(fullScreen);
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	/**
	 * Only the visibility of the bars changes; the full-screen button's icon is set only when
	 * leaving full screen.
	 */
	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
		if (fullScreen) {
			topTitleLayout.setVisibility(View.VISIBLE);
			fullScreenSwitch.setVisibility(View.GONE);
		} else {
			topTitleLayout.setVisibility(View.GONE);
			fullScreenSwitch.setVisibility(View.VISIBLE);
			fullScreenSwitch.setImageResource(R.drawable.camera_ic_full);
		}
	}

	public void setPlayProgress(int progress) {
		// SeekBar keeps the value within 0 to the maximum set by setMaxPlayProgress.
		progressBar.setProgress(progress);

	}

	public ImageView getBgView() {
		return bgView;
	}

	//视频是否显示
	public boolean isVideoPlaying() {
		return videoPlaying;
	}

	//当前播放时间
	public void setCurTime(String time) {
		currentTimeView.setText(time);
	}

	//总时间
	public void setTotalTime(String time) {
		totalTimeView.setText(time);
	}


	//视频是否显示
	public void setVideoPlaying(boolean videoPlaying) {
		this.videoPlaying = videoPlaying;
		// true shows the play icon and false the stop icon; the flag and the icon are always set
		// together.
		if (videoPlaying) {
			videoStatusSwitch.setImageResource(R.drawable.video_play_icon_new);
		} else {
			videoStatusSwitch.setImageResource(R.drawable.video_stop_icon_new);
		}
	}

	//最大进度
	public void setMaxPlayProgress(int max) {
		progressBar.setMax(max);
	}

	public int getFps() {
		return fps;
	}

	public void setFps(int fps) {
		this.fps = fps;
	}

	public SeekBar getSeekBar() {
		return progressBar;
	}

	public ImageView getSnapIv() {
		return snapView;
	}

	public SVideoMonitor getVideoPlayView() {
		return videoPlayer;
	}

	/**
	 * Left empty so that the super calls in subclasses do nothing.
	 */
	@Override
	public void onClick(View v) {

	}

	public void setTitle(String time) {
		// Checked for null because the title view may be missing from the inflated layout.
		if (null != fullScreenTitleView) {
			fullScreenTitleView.setText(time);
		}
	}
}
