/*
 * Builds the video playback control surface as a RelativeLayout that inflates either a full-screen
 * or a half-screen layout, chosen by a styled boolean attribute read before inflation. The
 * constructor chain runs readAttributes, then inflateView, which adds the inflated root and calls
 * bindViews to look up widgets, colour the timeline bar, hide the control bars and route clicks to
 * onClick. Widget fields stay null when the chosen branch does not bind them, so most later code
 * null-checks them. Speed, audio-permission and control-visibility state live in public fields
 * that setCurSpeed, setVoicePermission and animateControls read and update, while click behaviour
 * is left to subclasses.
 */
package com.bridarex.babypro2.view.playback;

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

import com.bridarex.babypro2.R;
import com.bridarex.baselib.util.ViewAnimUtils;
import com.bridarex.baselib.view.ButtonM;
import com.bridarex.baselib.widget.CricleProgressBarTextView;
import com.bridarex.device.widget.videoline.BabyVideoLineBar;

import listener.PlaybackActionListener;

/**
 * Abstract, and its own onClick is empty, so a subclass has to supply click behaviour; the view
 * registers itself as the click listener for every control it binds.
 */
public abstract class BabyPro2PlaybackViewBase extends RelativeLayout implements View.OnClickListener {

    // ==================== UI 组件声明（按逻辑分组） ====================
    // --- 加载相关 ---

    public LinearLayout loadingLayout;
    public CricleProgressBarTextView loadingView;

    // --- 视图状态浮层 ---
    public ConstraintLayout viewStatusLayout;
    public ImageView viewStatusIv;
    public TextView viewStatusTv;
    public TextView reconnectTv;
    public TextView backToLiveTv;

    // --- 顶部标题栏 ---
    public RelativeLayout topTitleLayout;
    public TextView calendarTv;
    /**
     * Bound only in the half-screen branch, so it stays null in full-screen.
     */
    public TextView filterTv;
    public ImageView backIv;
    /**
     * Bound only in the half-screen branch, so it stays null in full-screen.
     */
    public ImageView calendarArrowIv;

    // --- 底部控制栏 ---
    public RelativeLayout bottomControlLayout;
    public ImageView playSwitch;
    public ImageView volumeSwitch;
    /**
     * Bound only in the half-screen branch; in full-screen it is null and gets no listener.
     */
    public ImageView fullScreenSwitch;
    public RelativeLayout switchSpeedLayout;
    public TextView switchSpeedTv;

    // --- 右侧悬浮控制 ---
    public ConstraintLayout rightControlLayout;
    public ImageView pictureBtn;
    public ImageView videoRecordBtn;

    // --- 录制指示 ---
    public RelativeLayout recordingLayout;
    public View recordPointView;
    public TextView recordTimeTv;

    // --- 播放内容 ---
    public RelativeLayout playbackContentLayout;

    // --- 时间轴 ---
    public BabyVideoLineBar videoLineBar;
    /**
     * Bound only in the half-screen branch; the touch subclass treats it as a control area only
     * when it is non-null.
     */
    public ConstraintLayout rulerControlLayout;
    /**
     * Bound only in the full-screen branch.
     */
    public ButtonM videoScaleBtn;

    // --- 日历 ---
    public LinearLayout calendarLayout;

    // ==================== 核心成员变量 ====================
    public View rootView;
    public Context context;
    /**
     * Fixed from the styled attribute before inflation; setFullScreen changes the flag later but
     * does not re-inflate or rebind.
     */
    public boolean fullScreen;

    // --- 播放控制 ---
    public int[] speedOptions = {1, 4, 16};
    /**
     * Index into speedOptions, not the multiplier: 0 means 1X, 1 means 4X and 2 means 16X. The
     * speed label and the volume switch visibility follow it.
     */
    public int speedIndex = 0;
    /**
     * Starts true, but bindViews sets it to false through animateControls(false, ...), so it reads
     * false once construction finishes.
     */
    public boolean controlsVisible = true;

    // --- 音频权限 ---
    public int voiceFlag;
    /**
     * Read together with voiceFlag. The volume switch is hidden when both are non-zero and shown
     * at 1X when either is zero.
     */
    public int voicePermission;
    public PlaybackActionListener controlListener;


    // ==================== 构造方法 ====================
    public BabyPro2PlaybackViewBase(Context context) {
        this(context, null);
    }

    public BabyPro2PlaybackViewBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here. The attributes must be read before inflating, because
     * fullScreen picks which layout is inflated.
     */
    public BabyPro2PlaybackViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        inflateView(context);
    }

    // ==================== 初始化流程 ====================
    /**
     * 从属性集中读取自定义属性
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        // In the layout editor the attribute lookup is skipped, so fullScreen stays false and the
        // preview uses the half-screen layout.
        if (isInEditMode()) {
            return;
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BabyPro2PlaybackViewBase);
        this.fullScreen = typedArray.getBoolean(R.styleable.BabyPro2PlaybackViewBase_babypro2_pbv_isFullScreen, false);
        // Recycling hands the TypedArray back to the framework, so it has to come after the value
        // is read.
        typedArray.recycle();
    }

    /**
     * 填充布局并初始化所有控件
     */
    public void inflateView(Context context) {
        this.context = context;
        int layoutRes = fullScreen ? R.layout.babypro2_view_playback_fullscreen : R.layout.babypro2_view_playback;
        // With a null parent, the root's own layout_width and layout_height are not applied.
        // addView then gives it this RelativeLayout's default params.
        this.rootView = View.inflate(context, layoutRes, null);
        // Clearing first means a second call replaces the layout instead of stacking another copy
        // on top of it.
        removeAllViews();
        addView(rootView);
        bindViews(rootView);
    }

    /**
     * 按全屏/半屏布局绑定控件，配置时间轴样式并设置点击监听
     */
    public void bindViews(View root) {
        // Each branch looks up only the ids its layout should hold. Fields the other branch binds
        // are left null, for example fullScreenSwitch in full-screen and videoScaleBtn in
        // half-screen.
        if (fullScreen) {
            // 加载视图
            loadingLayout = root.findViewById(R.id.proLoadingLayout);
            loadingView = root.findViewById(R.id.proLoadingView);

            // 视图状态浮层公共初始化
            viewStatusLayout = root.findViewById(R.id.viewStatusLayout);
            viewStatusIv = root.findViewById(R.id.viewStatusIv);
            viewStatusTv = root.findViewById(R.id.viewStatusTv);
            reconnectTv = root.findViewById(R.id.reconnectTv);
            // OR-ing the underline flag into the existing paint flags keeps the flags the text
            // already had.
            reconnectTv.getPaint().setFlags(reconnectTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            reconnectTv.getPaint().setAntiAlias(true);
            backToLiveTv = root.findViewById(R.id.backToLive);

            // 全屏专属公共控件
            topTitleLayout = root.findViewById(R.id.topTitleLayout);
            calendarTv = root.findViewById(R.id.calendarTv);
            backIv = root.findViewById(R.id.backIv);

            bottomControlLayout = root.findViewById(R.id.bottomControlLayout);
            playSwitch = root.findViewById(R.id.playSwitch);
            volumeSwitch = root.findViewById(R.id.volumeSwitch);
            switchSpeedLayout = root.findViewById(R.id.switchSpeedRl);
            switchSpeedTv = root.findViewById(R.id.switchSpeed);


            // 右侧控制公共控件
            rightControlLayout = root.findViewById(R.id.videoRightControlLayout);
            pictureBtn = root.findViewById(R.id.bt_picture);
            videoRecordBtn = root.findViewById(R.id.bt_videoRecord);
            recordingLayout = root.findViewById(R.id.rlayout_reconding);
            recordPointView = root.findViewById(R.id.record_point);
            recordTimeTv = root.findViewById(R.id.tv_record_time);

            // 播放内容容器
            playbackContentLayout = root.findViewById(R.id.rl_playback_content);

            // 时间轴基础初始化
            videoLineBar = root.findViewById(R.id.babypro_videoLineBar);
            // Light timeline colours for full-screen. The area and video fills carry partial
            // alpha, so what lies behind them stays visible.
            int mainTextColor = Color.parseColor("#FFFFFFFF");
            int scaleTextColor = Color.parseColor("#FFB5B5B5");
            videoLineBar.setScaleTextColor(mainTextColor, scaleTextColor);
            videoLineBar.setScaleColor(mainTextColor);
            videoLineBar.setVideoAreaColor(Color.parseColor("#33F7F7F7"));
            videoLineBar.setVideoColor(Color.parseColor("#7FDDDDDD"));

            videoScaleBtn = root.findViewById(R.id.videoScale);
        } else {
            // 日历
            calendarLayout = root.findViewById(R.id.calendarLayout);

            // 加载视图
            loadingLayout = root.findViewById(R.id.proLoadingLayout);
            loadingView = root.findViewById(R.id.proLoadingView);


            // 视图状态浮层公共初始化
            viewStatusLayout = root.findViewById(R.id.viewStatusLayout);
            viewStatusIv = root.findViewById(R.id.viewStatusIv);
            viewStatusTv = root.findViewById(R.id.viewStatusTv);
            reconnectTv = root.findViewById(R.id.reconnectTv);
            reconnectTv.getPaint().setFlags(reconnectTv.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            reconnectTv.getPaint().setAntiAlias(true);
            backToLiveTv = root.findViewById(R.id.backToLive);

            // 半屏专属公共控件
            topTitleLayout = root.findViewById(R.id.topTitleLayout);
            calendarTv = root.findViewById(R.id.calendarTv);
            calendarArrowIv = root.findViewById(R.id.calendarArrowIv);
            filterTv = root.findViewById(R.id.filterTv);

            rightControlLayout = root.findViewById(R.id.videoRightControlLayout);
            pictureBtn = root.findViewById(R.id.bt_picture);
            videoRecordBtn = root.findViewById(R.id.bt_videoRecord);
            recordingLayout = root.findViewById(R.id.rlayout_reconding);
            recordPointView = root.findViewById(R.id.record_point);
            recordTimeTv = root.findViewById(R.id.tv_record_time);

            bottomControlLayout = root.findViewById(R.id.bottomControlLayout);
            playSwitch = root.findViewById(R.id.playSwitch);
            volumeSwitch = root.findViewById(R.id.volumeSwitch);
            switchSpeedLayout = root.findViewById(R.id.switchSpeedRl);
            switchSpeedTv = root.findViewById(R.id.switchSpeed);
            fullScreenSwitch = root.findViewById(R.id.fullScreenSwitch);
            backIv = root.findViewById(R.id.backIv);

            rulerControlLayout = root.findViewById(R.id.videoRulerControlLayout);

            videoLineBar = root.findViewById(R.id.babypro_videoLineBar);
            // Dark text on opaque light fills for the half-screen timeline.
            int mainTextColor = Color.parseColor("#FF131317");
            int scaleTextColor = Color.parseColor("#FFDDDDDD");
            videoLineBar.setScaleTextColor(mainTextColor, scaleTextColor);
            videoLineBar.setScaleColor(Color.parseColor("#FFB5B5B5"));
            videoLineBar.setVideoAreaColor(Color.parseColor("#FFF7F7F7"));
            videoLineBar.setVideoColor(Color.parseColor("#FFDDDDDD"));

            // Only the half-screen volume switch starts in the selected state.
            volumeSwitch.setSelected(true);
        }

        // 设置初始显示状态
        animateControls(false, 0, false, false);

        // 初始化速度显示
        if (switchSpeedTv != null) switchSpeedTv.setText(speedOptions[speedIndex] + "X");

        // 设置点击监听器
        if (backIv != null) backIv.setOnClickListener(this);
        // The null checks matter because the two layouts bind different widgets; a widget the
        // chosen branch leaves null simply gets no listener.
        if (calendarLayout != null) calendarLayout.setOnClickListener(this);
        if (calendarTv != null) calendarTv.setOnClickListener(this);
        if (filterTv != null) filterTv.setOnClickListener(this);
        if (playSwitch != null) playSwitch.setOnClickListener(this);
        if (volumeSwitch != null) volumeSwitch.setOnClickListener(this);
        if (switchSpeedLayout != null) switchSpeedLayout.setOnClickListener(this);

        // 全屏切换
        if (fullScreenSwitch != null) fullScreenSwitch.setOnClickListener(this);
        // 浮层重连/返回直播
        if (reconnectTv != null) reconnectTv.setOnClickListener(this);
        if (backToLiveTv != null) backToLiveTv.setOnClickListener(this);
        // 右侧抓拍/录制
        if (pictureBtn != null) pictureBtn.setOnClickListener(this);
        if (videoRecordBtn != null) videoRecordBtn.setOnClickListener(this);

        // 时间轴缩放
        if (videoScaleBtn != null) videoScaleBtn.setOnClickListener(this);
    }

    /**
     * 点击事件处理（子类可通过 super 重写，也可以不调用 super）
     */
    @Override
    public void onClick(View v) {
        // 空实现，具体逻辑由子类处理
    }

    // ==================== 控制栏显示/隐藏动画 ====================
    public boolean isControlsVisible() {
        return controlsVisible;
    }

    /**
     * 动画隐藏/显示控制栏
     *
     * @param show        是否显示
     * @param duration    动画时长
     * @param animate     为 true 时显示也保持底部控制栏（半屏时含右侧控制栏）隐藏
     * @param secondLevel 是否同时显示/隐藏时间轴（仅全屏）
     */
    public void animateControls(boolean show, long duration, boolean animate, boolean secondLevel) {
        // Stored first, so isControlsVisible reports the requested state as soon as this call
        // starts.
        this.controlsVisible = show;
        // Full-screen moves the title, bottom and right bars, plus the timeline when secondLevel
        // is set. Half-screen moves only the bottom and right bars and never the timeline. When
        // show and animate are both true the bottom bar is hidden, and in half-screen the right
        // bar too; for example, in full-screen the title and right bars appear while the bottom
        // bar goes away.
        if (fullScreen) {
            if (show) {
                ViewAnimUtils.showFromTop(topTitleLayout, duration);
                if (!animate) {
                    ViewAnimUtils.showFromBottom(bottomControlLayout, duration);
                } else {
                    ViewAnimUtils.hideToBottom(bottomControlLayout, duration);
                }
                ViewAnimUtils.showFromRight(rightControlLayout, duration);
                if (secondLevel) {
                    ViewAnimUtils.showFromBottom(videoLineBar, duration);
                }
            } else {
                ViewAnimUtils.hideToTop(topTitleLayout, duration);
                ViewAnimUtils.hideToBottom(bottomControlLayout, duration);
                ViewAnimUtils.hideToRight(rightControlLayout, duration);
                if (secondLevel) {
                    ViewAnimUtils.hideToBottom(videoLineBar, duration);
                }
            }
        } else {
            if (show) {
                if (!animate) {
                    ViewAnimUtils.showFromBottom(bottomControlLayout, duration);
                    ViewAnimUtils.showFromRight(rightControlLayout, duration);
                } else {
                    ViewAnimUtils.hideToBottom(bottomControlLayout, duration);
                    ViewAnimUtils.hideToRight(rightControlLayout, duration);
                }
            } else {
                ViewAnimUtils.hideToBottom(bottomControlLayout, duration);
                ViewAnimUtils.hideToRight(rightControlLayout, duration);
            }
        }
    }

    /**
     * 以 300ms 动画设置控制栏可见性
     */
    public void setControlsVisible(boolean show, boolean animateWithTimeline, boolean secondLevel) {
        // Uses a fixed 300 ms duration. The second argument is passed on as the animate flag, so
        // true keeps the bottom bar hidden when showing.
        animateControls(show, 300, animateWithTimeline, secondLevel);
    }

    // ==================== 读状态 ====================
    public int getCurSpeed() {
        // Maps the index back to its multiplier; for example, speedIndex 2 gives 16.
        return speedOptions[speedIndex];
    }

    public ImageView getPlaySwitch() {
        return playSwitch;
    }

    // ==================== 写状态 ====================
    public void setCurSpeed(int speed) {
        // Exact-value search. An unmatched speed such as 8 leaves speedIndex unchanged, and since
        // the options are distinct at most one index can match.
        for (int i = 0; i < speedOptions.length; i++) {
            if (speed == speedOptions[i]) {
                speedIndex = i;
            }
        }
        // The volume control is offered only at 1X. setCurSpeed(4) hides it whatever the
        // permissions are, while setCurSpeed(1) shows it if voiceFlag or voicePermission is 0.
        if (speedIndex == 0) {
            // 1倍速时，根据权限显示音频开关
            if (voiceFlag == 0 || voicePermission == 0) {
                volumeSwitch.setVisibility(View.VISIBLE);
            } else {
                volumeSwitch.setVisibility(View.GONE);
            }
        } else {
            volumeSwitch.setVisibility(View.GONE);
        }
        if (switchSpeedTv != null) {
            switchSpeedTv.setText(speedOptions[speedIndex] + "X");
        }
    }

    public void setFullScreen(boolean fullScreen) {
        // Only updates the flag and, when entering full-screen, stretches the content container to
        // MATCH_PARENT. Passing false changes nothing but the flag.
        this.fullScreen = fullScreen;
        if (fullScreen) {
            // The half-screen branch of bindViews never looks up this id, so the container is
            // fetched from rootView on first use.
            if (playbackContentLayout == null) {
                playbackContentLayout = rootView.findViewById(R.id.rl_playback_content);
            }
            ViewGroup.LayoutParams layoutParams = playbackContentLayout.getLayoutParams();
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            // The params are set back after editing so the new size takes effect on the next
            // layout pass.
            playbackContentLayout.setLayoutParams(layoutParams);
        }
    }

    public void setOnControlListener(PlaybackActionListener listener) {
        this.controlListener = listener;
    }

    public View getRecordIv() {
        return videoRecordBtn;
    }

    /**
     * 初始化/更新音频权限，两项均非 0 时隐藏音量开关
     */
    public void setVoicePermission(int voicePermission, int voiceFlag) {
        this.voicePermission = voicePermission;
        this.voiceFlag = voiceFlag;
        // This only hides the switch: a later call with a zero value does not show it again, and
        // at 1X only setCurSpeed can restore it.
        if (voicePermission != 0 && voiceFlag != 0) {
            volumeSwitch.setVisibility(View.GONE);
        }
    }
}
