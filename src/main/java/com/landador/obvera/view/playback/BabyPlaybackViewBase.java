/*
 * Base layout for the playback screen. It inflates either a full-screen or a half-screen layout,
 * keeps public references to the controls found in it, and shows or hides the control bars with
 * slide animations. The constructor reads the full-screen flag from XML attributes before
 * inflating, because inflateView and bindViews both branch on that flag. bindViews routes each
 * found control's clicks to onClick, which does nothing here, so subclasses handle them. Speed,
 * voice permissions and the full-screen flag are shared state that setCurSpeed, setVoicePermission
 * and setControlsVisible read to decide which controls appear.
 */
package com.landador.obvera.view.playback;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bridarex.baselib.util.ViewAnimUtils;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.landador.obvera.R;
import com.landador.obvera.view.videoline.BabyVideoLineBar;

import playback.popup.VideoLineListener;

public abstract class BabyPlaybackViewBase extends RelativeLayout implements View.OnClickListener {
    /**
     * Only the full-screen branch of bindViews binds this; setFullScreen looks it up when it is
     * still null.
     */
    public RelativeLayout playbackContentLayout;

    public RelativeLayout topTitleLayout;
    public RelativeLayout bottomControlLayout;

    public LinearLayout videoLoadingLayout;
    /**
     * Only the half-screen layout binds this, so it stays null in full screen; the null checks in
     * bindViews allow for that.
     */
    public LinearLayout calendarLayout;

    public ImageView videoLoadingView;
    public TextView videoLoadingTips;

    public LinearLayout proLoadingLayout;
    public CricleProgressBarTextView proLoadingView;

    public ConstraintLayout viewStatusLayout;
    public ImageView viewStatusIv;
    public TextView viewStatusTv;
    public TextView reconnectTv;

    public BabyVideoLineBar videoLineBar;
    public ConstraintLayout videoRightControlLayout;
    /**
     * Only the half-screen layout binds this; in full screen it stays null, and the touch checks
     * in the subclass skip it.
     */
    public ConstraintLayout rulerControlLayout;

    public View rootView;

    public ImageView backIv;

    public TextView calendarTv;
    public ImageView calendarArrowIv;

    public TextView filterTv;

    public ImageView pictureButton;
    public ImageView videoRecordButton;
    public RelativeLayout recordingLayout;
    public View recordPoint;
    public TextView recordTimeTv;

    public ImageView playSwitch;
    public ImageView volumeSwitch;
    public RelativeLayout switchSpeedRl;
    public TextView switchSpeed;
    public ImageView fullScreenSwitch;

    // 播放速度列表
    public int[] speeds = new int[]{1, 4, 16};
    // 播放速度索引
    public int speedIndex = 0;

    /**
     * 全屏  false-半屏  true- 全屏
     */
    public boolean fullScreen;
    /**
     * Starts true, but bindViews hides the bars when it binds them and sets this to false. A
     * freshly built view therefore reports its controls as hidden.
     */
    public boolean controlsVisible = true;

    public Context context;

    public VideoLineListener controlListener;

    //扬声器语音权限
    public int speakerPermission;
    //麦克风语音权限
    public int micPermission;

    public BabyPlaybackViewBase(Context context) {
        this(context, null);
    }

    public BabyPlaybackViewBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * readAttributes must run before inflateView because it sets fullScreen, which picks both the
     * layout file and the binding branch.
     */
    public BabyPlaybackViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        inflateView(context);
    }

    /**
     * Removes any earlier child before adding the new root, so calling this again after fullScreen
     * changes swaps the layouts. The layout is inflated with a null parent, so its root size
     * attributes are dropped and addView applies this RelativeLayout's default params.
     */
    public void inflateView(Context context) {
        this.context = context;

        if (fullScreen) {
            rootView = View.inflate(context, R.layout.baby_view_playback_fullscreen, null);
        } else {
            rootView = View.inflate(context, R.layout.baby_view_playback, null);
        }

        removeAllViews();
        addView(rootView);

        bindViews(rootView);
    }

    public final void readAttributes(Context context, @Nullable AttributeSet attrs) {
        // In the layout editor no attributes are read, so fullScreen stays false and the
        // half-screen layout is shown.
        if (isInEditMode()) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BabyPlaybackViewBase);
        fullScreen = a.getBoolean(R.styleable.BabyPlaybackViewBase_baby_pbv_isFullScreen, false);
        a.recycle();
    }

    /**
     * Looks up controls by id in the chosen layout. The two branches bind different sets, so a
     * control missing from one layout keeps its previous field value, and every listener set up
     * below is null-checked.
     */
    public void bindViews(View rootView) {
        if (fullScreen) {
            videoLoadingLayout = rootView.findViewById(R.id.videoLoadingLayout);

            videoLoadingView = rootView.findViewById(R.id.videoLoadingView);
            videoLoadingTips = rootView.findViewById(R.id.videoLoadingTips);

            proLoadingLayout = rootView.findViewById(R.id.proLoadingLayout);
            proLoadingView = rootView.findViewById(R.id.proLoadingView);

            viewStatusLayout = rootView.findViewById(R.id.viewStatusLayout);
            viewStatusIv = rootView.findViewById(R.id.viewStatusIv);
            viewStatusTv = rootView.findViewById(R.id.viewStatusTv);
            reconnectTv = rootView.findViewById(R.id.reconnectTv);
            // The underline flag is ORed in, so flags already on the paint stay set.
            reconnectTv.getPaint().setFlags(reconnectTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            reconnectTv.getPaint().setAntiAlias(true);

            topTitleLayout = rootView.findViewById(R.id.topTitleLayout);
            calendarTv = rootView.findViewById(R.id.calendarTv);
            backIv = rootView.findViewById(R.id.backIv);

            bottomControlLayout = rootView.findViewById(R.id.bottomControlLayout);
            playSwitch = rootView.findViewById(R.id.playSwitch);
            volumeSwitch = rootView.findViewById(R.id.volumeSwitch);

            switchSpeedRl = rootView.findViewById(R.id.switchSpeedRl);
            switchSpeed = rootView.findViewById(R.id.switchSpeed);

            videoRightControlLayout = rootView.findViewById(R.id.videoRightControlLayout);
            pictureButton = rootView.findViewById(R.id.bt_picture);
            videoRecordButton = rootView.findViewById(R.id.bt_videoRecord);
            recordingLayout = rootView.findViewById(R.id.rlayout_reconding);
            recordPoint = rootView.findViewById(R.id.record_point);
            recordTimeTv = rootView.findViewById(R.id.tv_record_time);

            playbackContentLayout = rootView.findViewById(R.id.rl_playback_content);

            videoLineBar = rootView.findViewById(R.id.baby_videoLineBar);
            // The full-screen and half-screen branches give the timeline bar different colors
            // through the same four setters.
            videoLineBar.setScaleTextColor(Color.parseColor("#FFFFFFFF"), Color.parseColor("#FFB5B5B5"));
            videoLineBar.setScaleColor(Color.parseColor("#FFFFFFFF"));
            videoLineBar.setVideoAreaColor(Color.parseColor("#33F7F7F7"));
            videoLineBar.setVideoColor(Color.parseColor("#7FDDDDDD"));
        } else {
            videoLoadingLayout = rootView.findViewById(R.id.videoLoadingLayout);
            calendarLayout = rootView.findViewById(R.id.calendarLayout);

            videoLoadingView = rootView.findViewById(R.id.videoLoadingView);
            videoLoadingTips = rootView.findViewById(R.id.videoLoadingTips);

            proLoadingLayout = rootView.findViewById(R.id.proLoadingLayout);
            proLoadingView = rootView.findViewById(R.id.proLoadingView);

            viewStatusLayout = rootView.findViewById(R.id.viewStatusLayout);
            viewStatusIv = rootView.findViewById(R.id.viewStatusIv);
            viewStatusTv = rootView.findViewById(R.id.viewStatusTv);
            reconnectTv = rootView.findViewById(R.id.reconnectTv);
            reconnectTv.getPaint().setFlags(reconnectTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            reconnectTv.getPaint().setAntiAlias(true);

            topTitleLayout = rootView.findViewById(R.id.topTitleLayout);
            calendarTv = rootView.findViewById(R.id.calendarTv);
            calendarArrowIv = rootView.findViewById(R.id.calendarArrowIv);
            filterTv = rootView.findViewById(R.id.filterTv);

            videoRightControlLayout = rootView.findViewById(R.id.videoRightControlLayout);
            pictureButton = rootView.findViewById(R.id.bt_picture);
            videoRecordButton = rootView.findViewById(R.id.bt_videoRecord);
            recordingLayout = rootView.findViewById(R.id.rlayout_reconding);
            recordPoint = rootView.findViewById(R.id.record_point);
            recordTimeTv = rootView.findViewById(R.id.tv_record_time);

            bottomControlLayout = rootView.findViewById(R.id.bottomControlLayout);
            playSwitch = rootView.findViewById(R.id.playSwitch);
            volumeSwitch = rootView.findViewById(R.id.volumeSwitch);

            switchSpeedRl = rootView.findViewById(R.id.switchSpeedRl);
            switchSpeed = rootView.findViewById(R.id.switchSpeed);
            fullScreenSwitch = rootView.findViewById(R.id.fullScreenSwitch);
            backIv = rootView.findViewById(R.id.backIv);

            rulerControlLayout = rootView.findViewById(R.id.videoRulerControlLayout);

            videoLineBar = rootView.findViewById(R.id.baby_videoLineBar);
            videoLineBar.setScaleTextColor(Color.parseColor("#FF131317"), Color.parseColor("#FFDDDDDD"));
            videoLineBar.setScaleColor(Color.parseColor("#FFB5B5B5"));
            videoLineBar.setVideoAreaColor(Color.parseColor("#FFF7F7F7"));
            videoLineBar.setVideoColor(Color.parseColor("#FFDDDDDD"));

            // Only the half-screen branch marks the volume switch selected; in full screen it
            // keeps its inflated state.
            volumeSwitch.setSelected(true);
        }

        // Hides the bars at once, with zero duration, after every binding. withVideoLine is false,
        // so the timeline bar keeps its inflated visibility.
        setControlsVisible(false, 0, false, false);

        if (switchSpeed != null) {
            // Shows the current multiplier; index 0 gives "1X".
            switchSpeed.setText(speeds[speedIndex] + "X");
        }

        // Each control found in the layout sends its clicks to onClick, which subclasses override.
        if (backIv != null) {
            backIv.setOnClickListener(this);
        }

        if (calendarLayout != null) {
            calendarLayout.setOnClickListener(this);
        }
        if (calendarTv != null) {
            calendarTv.setOnClickListener(this);
        }

        if (filterTv != null) {
            filterTv.setOnClickListener(this);
        }

        if (playSwitch != null) {
            playSwitch.setOnClickListener(this);
        }
        if (volumeSwitch != null) {
            volumeSwitch.setOnClickListener(this);
        }
        if (switchSpeedRl != null) {
            switchSpeedRl.setOnClickListener(this);
        }

        if (fullScreenSwitch != null) {
            fullScreenSwitch.setOnClickListener(this);
        }

        if (reconnectTv != null) {
            reconnectTv.setOnClickListener(this);
        }

        if (pictureButton != null) {
            pictureButton.setOnClickListener(this);
        }
        if (videoRecordButton != null) {
            videoRecordButton.setOnClickListener(this);
        }
    }

    public boolean isControlsVisible() {
        return controlsVisible;
    }

    /**
     * Sets controlsVisible first, whatever the bars then do. In full screen it animates the title
     * bar, the bottom bar and the right bar, plus the timeline bar when withVideoLine is true. In
     * half screen only the bottom and right bars move, and withVideoLine has no effect. With
     * useAnimListener true, the visible branch runs the hide animation on the bottom bar, and in
     * half screen on the right bar too.
     */
    public void setControlsVisible(boolean visible, long duration, boolean useAnimListener, boolean withVideoLine) {
        controlsVisible = visible;

        if (fullScreen) {
            if (visible) {
                ViewAnimUtils.showFromTop(topTitleLayout, duration);
                if (!useAnimListener) {
                    ViewAnimUtils.showFromBottom(bottomControlLayout, duration);
                } else {
                    ViewAnimUtils.hideToBottom(bottomControlLayout, duration);
                }
                ViewAnimUtils.showFromRight(videoRightControlLayout, duration);
                if (withVideoLine) {
                    ViewAnimUtils.showFromBottom(videoLineBar, duration);
                }
            } else {
                ViewAnimUtils.hideToTop(topTitleLayout, duration);
                ViewAnimUtils.hideToBottom(bottomControlLayout, duration);
                ViewAnimUtils.hideToRight(videoRightControlLayout, duration);
                if (withVideoLine) {
                    ViewAnimUtils.hideToBottom(videoLineBar, duration);
                }
            }
        } else {
            if (visible) {
                if (!useAnimListener) {
                    ViewAnimUtils.showFromBottom(bottomControlLayout, duration);
                    ViewAnimUtils.showFromRight(videoRightControlLayout, duration);
                } else {
                    ViewAnimUtils.hideToBottom(bottomControlLayout, duration);
                    ViewAnimUtils.hideToRight(videoRightControlLayout, duration);
                }
            } else {
                ViewAnimUtils.hideToBottom(bottomControlLayout, duration);
                ViewAnimUtils.hideToRight(videoRightControlLayout, duration);
            }
        }
    }

    /**
     * Same as setControlsVisible with a fixed 300 ms duration; the touch subclass calls it to
     * toggle the bars on a tap.
     */
    public void setControlsVisibleAnimated(boolean visible, boolean useAnimListener, boolean withVideoChart) {
        setControlsVisible(visible, 300, useAnimListener, withVideoChart);
    }

    public BabyVideoLineBar getBabyVideoLineBar() {
        return videoLineBar;
    }

    public int getCurSpeed() {
        return speeds[speedIndex];
    }

    public ImageView getPlaySwitch() {
        return playSwitch;
    }

    public View getRecordIv() {
        return videoRecordButton;
    }

    /**
     * Empty, so the listeners set in bindViews do nothing until a subclass overrides this.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * A speed that is not in speeds leaves speedIndex unchanged, but the volume switch and the
     * label are still refreshed from it. For example, setCurSpeed(4) gives index 1, hides the
     * volume switch and shows "4X". setCurSpeed(1) gives index 0 and shows the switch if either
     * permission is 0.
     */
    public void setCurSpeed(int speed) {
        for (int i = 0; i < speeds.length; i++) {
            if (speed == speeds[i]) {
                speedIndex = i;
            }
        }

        // The volume switch appears only at index 0, and only when at least one permission is 0;
        // both nonzero hide it, as setVoicePermission does.
        if (speedIndex == 0) {
            if (micPermission == 0 || speakerPermission == 0) {
                volumeSwitch.setVisibility(VISIBLE);
            } else {
                volumeSwitch.setVisibility(GONE);
            }
        } else {
            volumeSwitch.setVisibility(GONE);
        }

        if (switchSpeed != null) {
            switchSpeed.setText(speeds[speedIndex] + "X");
        }
    }

    /**
     * Only sets the flag and stretches the content area to fill its parent. It does not
     * re-inflate, so the bound views stay those of the current layout, while setControlsVisible
     * now takes the full-screen branch. It needs rootView, which the constructor creates.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (fullScreen) {
            // The half-screen binding skips this view, so it is found here on first use.
            if (playbackContentLayout == null) {
                playbackContentLayout = rootView.findViewById(R.id.rl_playback_content);
            }
            ViewGroup.LayoutParams layoutParams = playbackContentLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            playbackContentLayout.setLayoutParams(layoutParams);
        }
    }

    public void setOnControlListener(VideoLineListener controlListener) {
        this.controlListener = controlListener;
    }

    /**
     * Hides the volume switch when both values are nonzero. It never makes the switch visible
     * again; only setCurSpeed at normal speed does that.
     */
    public void setVoicePermission(int speakerPermission, int micPermission) {
        this.speakerPermission = speakerPermission;
        this.micPermission = micPermission;
        if (speakerPermission != 0 && micPermission != 0) {
            volumeSwitch.setVisibility(GONE);
        }
    }
}
