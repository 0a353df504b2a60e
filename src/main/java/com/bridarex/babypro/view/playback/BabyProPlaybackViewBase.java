/*
 * Base playback view that inflates either a full-screen or an embedded layout, chosen by a
 * styleable attribute, binds the children into public fields and registers itself as their click
 * listener. The constructor reads the attributes before initView, because fullScreen decides which
 * layout is inflated and which fields bindViews fills; fields the chosen layout lacks stay null.
 * setControlsVisible animates the title, bottom, right-side and timeline areas, with different
 * rules per layout. Playback speed is an index into speeds, and setCurSpeed and setVoicePermission
 * together decide when volumeSwitch is visible.
 */
package com.bridarex.babypro.view.playback;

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

import androidx.constraintlayout.widget.ConstraintLayout;

import listener.PlaybackControlListener;

import com.bridarex.babypro.R;
import com.bridarex.baselib.util.ViewAnimUtils;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.device.widget.videoline.BabyVideoLineBar;

public abstract class BabyProPlaybackViewBase extends RelativeLayout implements View.OnClickListener {
    /**
     * Read from the styleable attribute before inflation and left false in the layout editor;
     * changing it later through setFullScreen does not re-inflate.
     */
    public boolean fullScreen;
    public View rootView;
    public LinearLayout calendarLayout;

    public LinearLayout videoLoadingLayout; // Loading view
    public ImageView videoLoadingView; // Loading indicator
    public TextView videoLoadingTips; // Loading info

    public LinearLayout proLoadingLayout; // Loading view with progress
    public CricleProgressBarTextView proLoadingView; // Progress indicator of the loading view

    public ConstraintLayout viewStatusLayout; // View status display layout
    public ImageView viewStatusIv;
    public TextView viewStatusTv;

    public TextView reconnectTv; // Reconnect text view
    public TextView backToLive;


    public RelativeLayout topTitleLayout;
    public TextView calendarTv;
    public ImageView calendarArrowIv;
    public TextView filterTv;
    public ImageView backIv;

    public RelativeLayout bottomControlLayout;
    public ImageView playSwitch;
    public ImageView volumeSwitch;
    public RelativeLayout switchSpeedRl;
    public TextView switchSpeed;
    public ImageView fullScreenSwitch;

    public ConstraintLayout videoRulerControlLayout;
    public ConstraintLayout videoRightControlLayout;
    public ImageView pictureButton;
    public ImageView videoRecordButton;
    public RelativeLayout recordingLayout;
    public View recordPoint;
    public TextView recordTimeTv;
    public RelativeLayout playbackContentLayout;
    public BabyVideoLineBar videoLineBar;
    public ButtonM scaleButton;

    /**
     * speedIndex points into this array: index 0 is 1, index 1 is 4 and index 2 is 16, shown on
     * switchSpeed as for example "4X".
     */
    public int[] speeds = new int[]{1, 4, 16};
    public int speedIndex = 0;
    /**
     * Starts true, but bindViews hides the controls through setControlsVisible(false, ...) during
     * construction, which sets it false; after that each setControlsVisible call stores its
     * showAnim here.
     */
    public boolean isPlaying = true;

    public PlaybackControlListener controlListener;
        public Context context;

    public BabyProPlaybackViewBase(Context context) {
        this(context, null);
    }

    public BabyProPlaybackViewBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes must be read first: initView and bindViews branch on fullScreen, so with
     * these two calls swapped the embedded layout would always be inflated.
     */
    public BabyProPlaybackViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readStyleAttributes(context, attrs);
        initView(context);
    }

    /**
     * Inflates without a parent and adds the result as the only child, so a second call replaces
     * the previous tree and rebinds the fields from the new one.
     */
    public void initView(Context context) {
        this.context = context;
        if (fullScreen) {
            rootView = View.inflate(context, R.layout.babypro_view_playback_fullscreen, null);
        } else {
            rootView = View.inflate(context, R.layout.babypro_view_playback, null);
        }
        this.removeAllViews();
        this.addView(rootView);
        bindViews(rootView);
    }

    /**
     * Being final, it cannot be overridden, even though the constructor calls it. In the layout
     * editor the styled lookup is skipped and fullScreen stays false.
     */
    public final void readStyleAttributes(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BabyProPlaybackViewBase);
            fullScreen = typedArray.getBoolean(R.styleable.BabyProPlaybackViewBase_babypro_pbv_isFullScreen, false);
            typedArray.recycle();
        }
    }

    /**
     * The full-screen branch leaves calendarLayout, calendarArrowIv, filterTv, fullScreenSwitch
     * and videoRulerControlLayout null, and the embedded branch leaves playbackContentLayout and
     * scaleButton null, which is why listeners are registered behind null checks. An override that
     * reads these fields needs super.bindViews to run first.
     */
    public void bindViews(View rootView) {
        if (fullScreen) {
            videoLoadingLayout = (LinearLayout) rootView.findViewById(R.id.videoLoadingLayout);
            videoLoadingView = (ImageView) rootView.findViewById(R.id.videoLoadingView);
            videoLoadingTips = (TextView) rootView.findViewById(R.id.videoLoadingTips);

            proLoadingLayout = rootView.findViewById(R.id.proLoadingLayout);
            proLoadingView = rootView.findViewById(R.id.proLoadingView);

            viewStatusLayout = (ConstraintLayout) rootView.findViewById(R.id.viewStatusLayout);
            viewStatusIv = (ImageView) rootView.findViewById(R.id.viewStatusIv);
            viewStatusTv = (TextView) rootView.findViewById(R.id.viewStatusTv);

            reconnectTv = (TextView) rootView.findViewById(R.id.reconnectTv);
            // OR-ing the underline flag into the current paint flags underlines the reconnect text
            // while keeping its other flags.
            reconnectTv.getPaint().setFlags(reconnectTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            reconnectTv.getPaint().setAntiAlias(true);
            backToLive = (TextView) rootView.findViewById(R.id.backToLive);
            topTitleLayout = (RelativeLayout) rootView.findViewById(R.id.topTitleLayout);
            calendarTv = (TextView) rootView.findViewById(R.id.calendarTv);
            backIv = (ImageView) rootView.findViewById(R.id.backIv);

            bottomControlLayout = (RelativeLayout) rootView.findViewById(R.id.bottomControlLayout);
            playSwitch = (ImageView) rootView.findViewById(R.id.playSwitch);
            volumeSwitch = (ImageView) rootView.findViewById(R.id.volumeSwitch);
            switchSpeedRl = (RelativeLayout) rootView.findViewById(R.id.switchSpeedRl);
            switchSpeed = (TextView) rootView.findViewById(R.id.switchSpeed);

            videoRightControlLayout = (ConstraintLayout) rootView.findViewById(R.id.videoRightControlLayout);
            pictureButton = (ImageView) rootView.findViewById(R.id.bt_picture);
            videoRecordButton = (ImageView) rootView.findViewById(R.id.bt_videoRecord);

            recordingLayout = (RelativeLayout) rootView.findViewById(R.id.rlayout_reconding);
            recordPoint = rootView.findViewById(R.id.record_point);
            recordTimeTv = (TextView) rootView.findViewById(R.id.tv_record_time);

            playbackContentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_playback_content);
            videoLineBar = (BabyVideoLineBar) rootView.findViewById(R.id.babypro_videoLineBar);
            // Full-screen timeline: the area and segment fills are translucent (alpha 33 and 7F),
            // while the scale colours are opaque.
            videoLineBar.setScaleTextColor(Color.parseColor("#FFFFFFFF"), Color.parseColor("#FFB5B5B5"));
            videoLineBar.setScaleColor(Color.parseColor("#FFFFFFFF"));
            videoLineBar.setVideoAreaColor(Color.parseColor("#33F7F7F7"));
            videoLineBar.setVideoColor(Color.parseColor("#7FDDDDDD"));

            scaleButton = (ButtonM) rootView.findViewById(R.id.videoScale);
        } else {
            calendarLayout = rootView.findViewById(R.id.calendarLayout);
            videoLoadingLayout = (LinearLayout) rootView.findViewById(R.id.videoLoadingLayout);
            videoLoadingView = (ImageView) rootView.findViewById(R.id.videoLoadingView);
            videoLoadingTips = (TextView) rootView.findViewById(R.id.videoLoadingTips);

            proLoadingLayout = rootView.findViewById(R.id.proLoadingLayout);
            proLoadingView = rootView.findViewById(R.id.proLoadingView);

            viewStatusLayout = (ConstraintLayout) rootView.findViewById(R.id.viewStatusLayout);
            viewStatusIv = (ImageView) rootView.findViewById(R.id.viewStatusIv);
            viewStatusTv = (TextView) rootView.findViewById(R.id.viewStatusTv);

            reconnectTv = (TextView) rootView.findViewById(R.id.reconnectTv);
            reconnectTv.getPaint().setFlags(reconnectTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            reconnectTv.getPaint().setAntiAlias(true);
            backToLive = (TextView) rootView.findViewById(R.id.backToLive);
            topTitleLayout = (RelativeLayout) rootView.findViewById(R.id.topTitleLayout);
            calendarTv = (TextView) rootView.findViewById(R.id.calendarTv);
            calendarArrowIv = (ImageView) rootView.findViewById(R.id.calendarArrowIv);
            filterTv = (TextView) rootView.findViewById(R.id.filterTv);

            videoRightControlLayout = (ConstraintLayout) rootView.findViewById(R.id.videoRightControlLayout);
            pictureButton = (ImageView) rootView.findViewById(R.id.bt_picture);
            videoRecordButton = (ImageView) rootView.findViewById(R.id.bt_videoRecord);

            recordingLayout = (RelativeLayout) rootView.findViewById(R.id.rlayout_reconding);
            recordPoint = rootView.findViewById(R.id.record_point);
            recordTimeTv = (TextView) rootView.findViewById(R.id.tv_record_time);

            bottomControlLayout = (RelativeLayout) rootView.findViewById(R.id.bottomControlLayout);
            playSwitch = (ImageView) rootView.findViewById(R.id.playSwitch);
            volumeSwitch = (ImageView) rootView.findViewById(R.id.volumeSwitch);
            switchSpeedRl = (RelativeLayout) rootView.findViewById(R.id.switchSpeedRl);
            switchSpeed = (TextView) rootView.findViewById(R.id.switchSpeed);
            fullScreenSwitch = (ImageView) rootView.findViewById(R.id.fullScreenSwitch);
            backIv = (ImageView) rootView.findViewById(R.id.backIv);

            videoRulerControlLayout = (ConstraintLayout) rootView.findViewById(R.id.videoRulerControlLayout);
            videoLineBar = (BabyVideoLineBar) rootView.findViewById(R.id.babypro_videoLineBar);
            // The embedded timeline uses fully opaque colours throughout.
            videoLineBar.setScaleTextColor(Color.parseColor("#FF131317"), Color.parseColor("#FFDDDDDD"));
            videoLineBar.setScaleColor(Color.parseColor("#FFB5B5B5"));
            videoLineBar.setVideoAreaColor(Color.parseColor("#FFF7F7F7"));
            videoLineBar.setVideoColor(Color.parseColor("#FFDDDDDD"));
            // Only the embedded layout starts with the volume switch selected; the full-screen
            // branch leaves it as inflated.
            volumeSwitch.setSelected(true);
        }

        // Controls start hidden with zero duration, so there is no visible animation, and the
        // speed label starts at "1X" because speedIndex starts at 0.
        setControlsVisible(false, 0, false, false);
        if (switchSpeed != null)
            switchSpeed.setText(speeds[speedIndex] + "X");

        // Every bound control shares this view as its listener, so a single onClick override sees
        // each tap and tells the controls apart by view.
        if (backIv != null)
            backIv.setOnClickListener(this);
        if (calendarLayout != null)
            calendarLayout.setOnClickListener(this);
        if (calendarTv != null)
            calendarTv.setOnClickListener(this);
        if (filterTv != null)
            filterTv.setOnClickListener(this);

        if (playSwitch != null)
            playSwitch.setOnClickListener(this);
        if (volumeSwitch != null)
            volumeSwitch.setOnClickListener(this);
        if (switchSpeedRl != null)
            switchSpeedRl.setOnClickListener(this);
        if (fullScreenSwitch != null)
            fullScreenSwitch.setOnClickListener(this);

        if (reconnectTv != null)
            reconnectTv.setOnClickListener(this);
        if (backToLive != null)
            backToLive.setOnClickListener(this);

        if (pictureButton != null)
            pictureButton.setOnClickListener(this);
        if (videoRecordButton != null)
            videoRecordButton.setOnClickListener(this);

        if (scaleButton != null)
            scaleButton.setOnClickListener(this);

    }


    public boolean isPlaying() {
        return isPlaying;
    }
    /**
     * showAnim true shows and false hides; duration is passed straight to ViewAnimUtils, as 0 from
     * bindViews and 300 from setControlsVisibleAnimated. In full screen, the title bar, right
     * controls and the timeline (only when isGray) follow showAnim. With isGray false the timeline
     * keeps its current visibility.
     */
    public void setControlsVisible(boolean showAnim, long duration, boolean isNoRecordPlayback, boolean isGray) {

        isPlaying = showAnim;
        if (fullScreen) {
            if (showAnim) {
                ViewAnimUtils.showWithAnim(topTitleLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, duration);
                if (!isNoRecordPlayback) {
                    ViewAnimUtils.showWithAnim(bottomControlLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, duration);
                } else {
                    ViewAnimUtils.hideWithAnim(bottomControlLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, duration);
                }

                // The right-side controls show in full screen even for no-record playback; only
                // the bottom bar is suppressed there.
                ViewAnimUtils.showWithAnim(videoRightControlLayout, ViewAnimUtils.Anim.RIGHT_TO_LEFT, duration);

                if (isGray) {
                    ViewAnimUtils.showWithAnim(videoLineBar, ViewAnimUtils.Anim.BOTTOM_TO_TOP, duration);
                }
            } else {
                ViewAnimUtils.hideWithAnim(topTitleLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, duration);
                ViewAnimUtils.hideWithAnim(bottomControlLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, duration);
                ViewAnimUtils.hideWithAnim(videoRightControlLayout, ViewAnimUtils.Anim.LEFT_TO_RIGHT, duration);
                if (isGray) {
                    ViewAnimUtils.hideWithAnim(videoLineBar, ViewAnimUtils.Anim.TOP_TO_BOTTOM, duration);
                }
            }
        } else {
            // The embedded layout moves only the bottom and right bars. For no-record playback a
            // show request hides both bars, ending in the same state as a hide.
            if (showAnim) {
                if (!isNoRecordPlayback) {
                    ViewAnimUtils.showWithAnim(bottomControlLayout, ViewAnimUtils.Anim.BOTTOM_TO_TOP, duration);
                    ViewAnimUtils.showWithAnim(videoRightControlLayout, ViewAnimUtils.Anim.RIGHT_TO_LEFT, duration);
                } else {
                    ViewAnimUtils.hideWithAnim(bottomControlLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, duration);
                    ViewAnimUtils.hideWithAnim(videoRightControlLayout, ViewAnimUtils.Anim.LEFT_TO_RIGHT, duration);
                }
            } else {
                ViewAnimUtils.hideWithAnim(bottomControlLayout, ViewAnimUtils.Anim.TOP_TO_BOTTOM, duration);
                ViewAnimUtils.hideWithAnim(videoRightControlLayout, ViewAnimUtils.Anim.LEFT_TO_RIGHT, duration);
            }
        }
    }

    /**
     * The touch subclass calls this on a short tap, with isNoRecordPlayback false and isGray true.
     */
    public void setControlsVisibleAnimated(boolean showAnim, boolean isNoRecordPlayback, boolean isGray) {
        setControlsVisible(showAnim, 300, isNoRecordPlayback,isGray);
    }

    /**
     * Example: after setCurSpeed(16), speedIndex is 2 and this returns 16.
     */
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
     * Empty here; because bindViews registers this view on every control, subclasses override this
     * method to react to them.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * A speed missing from speeds leaves speedIndex unchanged: setCurSpeed(2) keeps the previous
     * rate but still reapplies the volume visibility and the label. setCurSpeed(4) matches index
     * 1, hides the volume switch and shows "4X".
     */
    public void setCurSpeed(int speed) {
        for (int i = 0; i < speeds.length; i++) {
            if (speed == speeds[i])
                speedIndex = i;
        }

        // The volume switch appears only at 1X, and only when both permissions are 0. At 4X
        // and 16X it is always hidden. volumeSwitch is bound in both layouts.
        if (speedIndex == 0) {
            if (videoPermission != 0 || audioPermission != 0) {
                volumeSwitch.setVisibility(GONE);
            } else {
                volumeSwitch.setVisibility(VISIBLE);
            }
        } else {
            volumeSwitch.setVisibility(GONE);
        }
        if (switchSpeed != null) {
            switchSpeed.setText(speeds[speedIndex] + "X");
        }
    }

    /**
     * Only changes the flag and, when it is true, stretches playbackContentLayout to MATCH_PARENT
     * both ways; nothing is re-inflated or rebound, but later setControlsVisible calls take the
     * full-screen branch. The lookup falls back to rootView because the embedded branch of
     * bindViews never binds that field.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (fullScreen) {
            if (playbackContentLayout == null) {
                playbackContentLayout = (RelativeLayout) rootView.findViewById(R.id.rl_playback_content);
            }
            ViewGroup.LayoutParams params = playbackContentLayout.getLayoutParams();
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            playbackContentLayout.setLayoutParams(params);
        }
    }

    public void setOnControlListener(PlaybackControlListener listener) {
        this.controlListener = listener;
    }

    /**
     * Both default to 0; at 1X, setCurSpeed hides the volume switch when either one is nonzero.
     */
    public int audioPermission;
    public int videoPermission;

    /**
     * Hides volumeSwitch right away when either value is nonzero; when both are 0 it returns
     * without touching visibility, so this method never makes the switch visible, while
     * setCurSpeed at 1X does.
     */
    public void setVoicePermission(int videoPermission, int audioPermission) {
        this.videoPermission = videoPermission;
        this.audioPermission = audioPermission;
        if (videoPermission == 0 && audioPermission == 0) {
            return;
        }
        volumeSwitch.setVisibility(GONE);
    }

}
