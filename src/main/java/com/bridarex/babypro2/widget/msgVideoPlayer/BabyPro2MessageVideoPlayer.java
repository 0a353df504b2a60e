/*
 * A video player view that turns taps on its control buttons into OnControlListener callbacks and
 * shows a counting progress indicator while a video loads. The click handler only reads the
 * playing and full-screen flags and leaves them unchanged. showLoading, showVideoReady and
 * showLoadFailed switch between the video area and the empty layout, and they start or stop the
 * progress timer through updateProgressTimer. While the timer runs, it posts a message every 40 ms
 * to progressHandler, which adds one to progressValue and shows the value while it is below 100.
 */
package com.bridarex.babypro2.widget.msgVideoPlayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.bridarex.babypro2.R;

import java.util.Timer;
import java.util.TimerTask;

import player.OnControlListener;

public class BabyPro2MessageVideoPlayer extends BabyPro2MessageVideoPlayerTouch {
    public final String tag = BabyPro2MessageVideoPlayer.class.getSimpleName();


    public BabyPro2MessageVideoPlayer(Context context) {
        super(context);
    }

    public BabyPro2MessageVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BabyPro2MessageVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnControlListener controlListener;

    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);
    }

    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            new StringBuilder().append("onProgressChanged : ").append(i).append(" ").append(b);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            new StringBuilder().append("onStartTrackingTouch : ").append(seekBar.getProgress());

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            new StringBuilder().append("onStopTrackingTouch : ").append(seekBar.getProgress());

        }
    };
    /**
     * The super call reaches only the empty handlers in the parent classes. Each branch checks the
     * listener for null, so with no listener set a click does nothing here.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.videoStatusSwitch) {
            // onPlay is called when videoPlaying is false and onPause when it is true; the flag
            // changes only through setVideoPlaying.
            if (!videoPlaying) {
                if (controlListener != null) {
                    controlListener.onPlay();
                }
            } else {
                if (controlListener != null) {
                    controlListener.onPause();
                }
            }
        } else if (id == R.id.audioSwitch) {
            if (controlListener != null) {
                controlListener.onAudioSwitch();
            }
        } else if (id == R.id.fullScreenSwitch) {
            if (controlListener != null) {
                // Asks for the opposite of the current flag, so with fullScreen false the listener
                // gets onFullScreen(true).
                controlListener.onFullScreen(!fullScreen);
            }
        } else if (id == R.id.fullScreenBack) {
            if (controlListener != null) {
                // The back button always asks to leave full screen, whatever the current flag is.
                controlListener.onFullScreen(false);
            }
        } else if (id == R.id.fullScreenDownload) {
            if (controlListener != null) {
                controlListener.onDownload();
            }
        }
    }

    /********************************************
     * progress功能开始
     */

    public Timer progressTimer;
    public TimerTask progressTask;
    /**
     * Counts timer ticks since the last stop, which is the only place it goes back to 0.
     */
    public int progressValue;

    @SuppressLint("HandlerLeak")
    public final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 8 matches the what value set by progressTask.
            if (msg.what == 8) {
                progressValue = progressValue + 1;
                // At one tick per 40 ms the shown value reaches 99 after 99 ticks, about 3.96 s.
                // After that the count keeps rising, but the indicator stays at 99.
                if (progressValue < 100) {
                    proLoadingView.setProgressNum(progressValue);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 更新progress
     */
    public void updateProgressTimer(boolean isLoadProgress) {

        // Without the layout the method returns early, so neither starting nor stopping takes
        // effect.
        if (null == proLoadingLayout) {
            return;
        }
        if (isLoadProgress) {
            proLoadingLayout.setVisibility(View.VISIBLE);
            // 实例计时器
            if (null == progressTimer) {
                progressTimer = new Timer();
            }
            if (null == progressTask) {
                progressTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 8;
                        progressHandler.sendMessage(message);
                    }
                };
            }
            // The first tick fires at once, then one every 40 ms.
            progressTimer.schedule(progressTask, 0, 40);
        } else {
            // 停止计时器
            if (null != progressTimer) {
                // A cancelled Timer cannot schedule again, so both fields are set to null and the
                // next start builds new ones.
                progressTimer.cancel();
                progressTimer = null;
            }
            if (null != progressTask) {
                progressTask.cancel();
                progressTask = null;
            }
            proLoadingLayout.setVisibility(View.GONE);
            progressValue = 0;
            // Stopping also hides the snapshot and shows the video view, whether loading succeeded
            // or failed.
            snapView.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * progress功能结束
     */


    public void setOnControlListener(OnControlListener listener) {
        this.controlListener = listener;
    }

    public void setPermissionStatus(int audio, int photo) {
        // The audio button is shown when either argument is 0 and hidden only when both are
        // nonzero; for example, (0, 1) shows it.
        if (audio == 0 || photo == 0) {
            audioSwitch.setVisibility(View.VISIBLE);
        } else {
            audioSwitch.setVisibility(View.GONE);
        }
    }

    public void showLoadFailed() {
        // Clearing loading lets a later showLoading start the timer again.
        loading = false;
        emptyLayout.setVisibility(View.VISIBLE);
        videoArea.setVisibility(View.GONE);
        tipsView.setText(context.getResources().getString(R.string.baby_video_load_fail));
        updateProgressTimer(false);
    }

    public void showVideoReady() {
        loading = false;
        // Makes the play switch clickable again; showLoading disables it.
        videoStatusSwitch.setClickable(true);
        emptyLayout.setVisibility(View.GONE);
        videoArea.setVisibility(View.VISIBLE);
        updateProgressTimer(false);
    }

    public void showLoading() {
        // Repeated calls during loading return early, so the timer is not scheduled twice. A call
        // when loading is false also forces the controls to show.
        if (!loading) {
            setControlsShown(true);
            loading = true;
            videoStatusSwitch.setClickable(false);
            emptyLayout.setVisibility(View.GONE);
            videoArea.setVisibility(View.VISIBLE);
            updateProgressTimer(true);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public void setAudioIcon(boolean isMute) {
        if (isMute) {
            audioSwitch.setImageResource(R.drawable.voice_close_icon_new);
        } else {
            audioSwitch.setImageResource(R.drawable.voice_play_icon_new);
        }
    }
}
