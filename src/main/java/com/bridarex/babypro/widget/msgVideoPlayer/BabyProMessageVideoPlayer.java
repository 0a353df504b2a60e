/*
 * A message video player that adds a simulated loading progress animation and sends control-button
 * taps to an OnControlListener. startLoading sets started, locks the play button and starts a
 * java.util.Timer. Every 40 ms the timer posts message 8 to progressHandler, which counts up
 * progress and draws it on the circular bar. showPlayback and showLoadFailed clear started and
 * stop the ticks through updateProgressTimer(false), which also resets progress and shows the live
 * video view in place of the snapshot. The timer, its task and any queued messages are dropped on
 * detach and restarted on reattach if loading is still running.
 */
package com.bridarex.babypro.widget.msgVideoPlayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import player.OnControlListener;

import com.bridarex.babypro.R;

import java.util.Timer;
import java.util.TimerTask;

public class BabyProMessageVideoPlayer extends BabyProMessageVideoPlayerTouch {

    public final String TAG = BabyProMessageVideoPlayer.class.getSimpleName();

    /**
     * When this is null, control taps only run the superclass handling and nothing is reported.
     */
    public OnControlListener controlListener;

    /**
     * timer and timerTask are non-null only while ticks run and are nulled when stopped, because a
     * cancelled Timer or TimerTask cannot be scheduled again.
     */
    public Timer timer;
    public TimerTask timerTask;
    /**
     * Counts ticks since loading started. At 40 ms per tick the bar reaches 99 after about 99 × 40
     * = 3960 ms, and the count resets to 0 when loading stops.
     */
    public int progress;

    public BabyProMessageVideoPlayer(Context context) {
        super(context);
    }

    public BabyProMessageVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BabyProMessageVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindViews(View view) {
        super.bindViews(view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the loading ticks if loading was still running when the view was detached.
        if (started && timer == null) {
            updateProgressTimer(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling both and removing queued message 8 keeps ticks from updating a detached view;
        // onAttachedToWindow sees timer == null and can start fresh.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        progressHandler.removeMessages(8);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int vid = view.getId();
        if (vid == R.id.videoStatusSwitch) {
            // The choice reads the playing flag as it stands; this method only reports the
            // request, and the flag and icon change only through setVideoPlaying.
            if (!playing) {
                if (controlListener != null) {
                    controlListener.onPlay();
                }
            } else {
                if (controlListener != null) {
                    controlListener.onPause();
                }
            }
        } else if (vid == R.id.audioSwitch) {
            if (controlListener != null) {
                controlListener.onAudioSwitch();
            }

        } else if (vid == R.id.fullScreenSwitch) {
            if (controlListener != null) {
                // Asks for the opposite of the current mode; the view changes its own bars only
                // when setFullScreen is called.
                controlListener.onFullScreen(!fullScreen);
            }
        } else if (vid == R.id.fullScreenBack) {
            if (controlListener != null) {
                controlListener.onFullScreen(false);
            }
        } else if (vid == R.id.fullScreenDownload) {
            if (controlListener != null) {
                controlListener.onDownload();
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void setVoiceIcon(final boolean open) {
        if (open) {
            audioSwitch.setImageResource(R.drawable.voice_close_icon_new);
        } else {
            audioSwitch.setImageResource(R.drawable.voice_play_icon_new);
        }
    }

    public void updateProgressTimer(boolean start) {
        // Without the progress layout, neither the timer nor any visibility is touched.
        if (proLoadingLayout == null) {
            return;
        }

        if (start) {
            proLoadingLayout.setVisibility(View.VISIBLE);

            // Existing objects are reused. The started check in startLoading and the timer == null
            // check in onAttachedToWindow keep a live task from being scheduled twice, which Timer
            // rejects.
            if (timer == null) {
                timer = new Timer();
            }
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the Timer's background thread, so it only posts a message
                        // and leaves view updates to progressHandler.
                        Message message = new Message();
                        message.what = 8;
                        progressHandler.sendMessage(message);
                    }
                };
            }
            // The first tick fires immediately, then one fires every 40 ms.
            timer.schedule(timerTask, 0, 40);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }

            // Stopping resets the count for the next load and shows the live video view in place
            // of the snapshot image.
            proLoadingLayout.setVisibility(View.GONE);
            progress = 0;
            snapView.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.VISIBLE);
        }
    }

    public void setOnControlListener(OnControlListener listener) {
        this.controlListener = listener;
    }

    // 两个参数都不为0时隐藏音频开关
    public void setPermissionStatus(int ability, int video) {
        if (ability != 0 && video != 0) {
            audioSwitch.setVisibility(GONE);
        } else {
            audioSwitch.setVisibility(VISIBLE);
        }
    }

    public void showLoadFailed() {
        // Clearing started lets a later startLoading run again and stops taps from being ignored
        // by the touch layer.
        started = false;
        emptyLayout.setVisibility(View.VISIBLE);
        videoArea.setVisibility(View.GONE);
        tipsView.setText(context.getResources().getString(R.string.baby_video_load_fail));
        updateProgressTimer(false);
    }

    public void showPlayback() {
        started = false;
        // Re-enables the play button that startLoading made unclickable.
        videoStatusSwitch.setClickable(true);
        emptyLayout.setVisibility(View.GONE);
        videoArea.setVisibility(View.VISIBLE);
        updateProgressTimer(false);
    }

    public void startLoading() {
        // Repeated calls while loading are ignored, so the timer is never restarted on top of
        // itself.
        if (started) {
            return;
        }
        setControlsVisible(true);
        started = true;
        videoStatusSwitch.setClickable(false);
        emptyLayout.setVisibility(View.GONE);
        videoArea.setVisibility(View.VISIBLE);
        updateProgressTimer(true);
    }

    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            String TAG = "onProgressChanged : " + progress + " " + fromUser;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            String TAG = "onStartTrackingTouch : " + seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            String TAG = "onStopTrackingTouch : " + seekBar.getProgress();
        }
    };

    @SuppressLint("HandlerLeak")
    public final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 8) {
                progress++;
                // The displayed value stops at 99 while the count keeps rising until
                // updateProgressTimer(false) resets it.
                if (progress < 100) {
                    loadingProgress.setProgressNum(progress);
                }
            }
            super.handleMessage(msg);
        }
    };
}
