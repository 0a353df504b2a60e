/*
 * An abstract RelativeLayout base for the message video player that inflates the player layout,
 * binds its child views into public fields and keeps the fullScreen, playing and started flags
 * used by its subclasses. Every constructor funnels into the three-argument one, which calls init
 * and therefore bindViews during construction. An overriding bindViews runs before the subclass's
 * field initializers, so any field it assigns must have no initializer, or that initializer would
 * overwrite the value afterwards. Setters here update both the flags and the matching icons or
 * visibility.
 */
package com.bridarex.babypro.widget.msgVideoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bridarex.babypro.R;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.tutk.IOTC.VideoMonitor;

public abstract class BabyProMessageVideoPlayerBase extends RelativeLayout implements View.OnClickListener {

    public Context context;

    public VideoMonitor videoPlayer;
    public ImageView videoStatusSwitch, audioSwitch, fullScreenSwitch, snapView;

    public TextView currentTimeTv, totalTimeTv;
    public SeekBar seekBar;

    public ImageView loadingView;
    public TextView loadingTips;
    public LinearLayout proLoadingLayout;
    public CricleProgressBarTextView loadingProgress;

    public RelativeLayout videoArea, emptyLayout;
    public TextView tipsView;

    public ImageView fullScreenBack, fullScreenDownload, bgView;
    public TextView fullScreenTitle;

    public RelativeLayout topTitleLayout;
    public LinearLayout bottomControlLayout;

    /**
     * Stored and returned only; nothing in this class reads it to pace playback.
     */
    public int fps = 25;

    /**
     * All three flags start false. started is changed only by subclasses, and playing only through
     * setVideoPlaying.
     */
    public boolean fullScreen, playing, started;

    /**
     * Both shorter constructors reach the three-argument one, so init runs exactly once for any of
     * them.
     */
    public BabyProMessageVideoPlayerBase(Context context) {
        this(context, null);
    }

    public BabyProMessageVideoPlayerBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BabyProMessageVideoPlayerBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        this.context = context;
        // With a null root, the inflated view's own layout_width and layout_height are not
        // applied; addView gives it this layout's default params instead.
        View initView = View.inflate(context, R.layout.babypro_view_message_video_player, null);
        addView(initView);

        bindViews(initView);
    }

    public void bindViews(View view) {
        videoPlayer = view.findViewById(R.id.videoPlayer);
        videoStatusSwitch = view.findViewById(R.id.videoStatusSwitch);
        audioSwitch = view.findViewById(R.id.audioSwitch);
        fullScreenSwitch = view.findViewById(R.id.fullScreenSwitch);

        currentTimeTv = view.findViewById(R.id.current);
        totalTimeTv = view.findViewById(R.id.total);
        seekBar = view.findViewById(R.id.progress);

        bgView = view.findViewById(R.id.iv_bg);
        snapView = view.findViewById(R.id.iv_snap);
        loadingView = view.findViewById(R.id.videoLoadingView);
        loadingTips = view.findViewById(R.id.videoLoadingTips);
        proLoadingLayout = view.findViewById(R.id.proLoadingLayout);
        loadingProgress = view.findViewById(R.id.proLoadingView);

        videoArea = view.findViewById(R.id.videoArea);
        emptyLayout = view.findViewById(R.id.emptyLayout);
        tipsView = view.findViewById(R.id.tipsMessage);

        // Only these three buttons plus the full-screen back and download buttons route clicks to
        // onClick.
        videoStatusSwitch.setOnClickListener(this);
        audioSwitch.setOnClickListener(this);
        fullScreenSwitch.setOnClickListener(this);

        bottomControlLayout = view.findViewById(R.id.bottomControlLayout);
        topTitleLayout = view.findViewById(R.id.topTitleLayout);
        fullScreenTitle = view.findViewById(R.id.fullScreenTitle);
        fullScreenBack = view.findViewById(R.id.fullScreenBack);
        fullScreenBack.setOnClickListener(this);
        fullScreenDownload = view.findViewById(R.id.fullScreenDownload);
        fullScreenDownload.setOnClickListener(this);

        // started is still false during construction, so this sets playing to false and shows the
        // stop icon.
        setVideoPlaying(started);
        // fullScreen is false at this point, so the title bar is hidden and the full-screen toggle
        // is shown.
        setFullScreen(fullScreen);
    }

    public boolean isFullScreen() { return fullScreen; }
    public boolean isVideoPlaying() { return playing; }

    public ImageView getBgView() { return bgView; }
    public int getFps() { return fps; }
    public SeekBar getSeekBar() { return seekBar; }
    public ImageView getSnapIv() { return snapView; }
    public VideoMonitor getVideoPlayView() { return videoPlayer; }

    @Override
    public void onClick(View view) {}

    public void setCurTime(String time) { currentTimeTv.setText(time); }

    public void setFps(int frameRate) { fps = frameRate; }

    /**
     * Only toggles the title bar and the toggle button; the view's size and the screen orientation
     * are left unchanged.
     */
    public void setFullScreen(boolean full) {
        fullScreen = full;
        if(full) {
            topTitleLayout.setVisibility(View.VISIBLE);
            fullScreenSwitch.setVisibility(GONE);
        } else {
            topTitleLayout.setVisibility(View.GONE);
            fullScreenSwitch.setVisibility(View.VISIBLE);
            fullScreenSwitch.setImageResource(R.drawable.camera_ic_full);
        }
    }

    /**
     * Sets the seek bar range; setPlayProgress values are measured against this maximum.
     */
    public void setMaxPlayProgress(int maxProgress) { seekBar.setMax(maxProgress); }
    public void setPlayProgress(int progress) { seekBar.setProgress(progress); }
    public void setTotalTime(String time) { totalTimeTv.setText(time); }

    public void setTitle(String title) {
        // fullScreenTitle is the only view this class null-checks before use.
        if (fullScreenTitle != null) {
            fullScreenTitle.setText(title);
        }
    }

    /**
     * The flag set here is the one onClick reads to choose between play and pause.
     */
    public void setVideoPlaying(boolean playing) {
        this.playing = playing;
        if (playing) {
            videoStatusSwitch.setImageResource(R.drawable.video_play_icon_new);
        } else {
            videoStatusSwitch.setImageResource(R.drawable.video_stop_icon_new);
        }
    }

}
