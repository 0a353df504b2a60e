/*
 * Adds control wiring to the touch-aware player view. Taps on the play, audio, full-screen, back
 * and download buttons are forwarded to one OnControlListener. Loading is tracked by isLoading and
 * a timer-driven percentage: startLoading shows the video area and starts the timer, while
 * onLoadFinished and showLoadFail clear the flag and stop it. The timer posts message 8 every 40
 * ms to progressHandler, which raises progressCounter and shows it while it is below 100, so the
 * display reaches 99 after about four seconds.
 */
package com.landador.obvera.widget.msgVideoPlayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.landador.obvera.R;

import java.util.Timer;
import java.util.TimerTask;

import player.OnControlListener;

/**
 * Routes control clicks to OnControlListener and drives the loading progress counter. Every
 * click branch does nothing while no listener is set.
 */
public class MessageVideoPlayer extends MessageVideoPlayerTouch {
	public final String tag = MessageVideoPlayer.class.getSimpleName();
	
	public Timer updateTimer;
	public TimerTask updateTask;
	/**
	 * The loading percentage; it is reset to 0 whenever the timer is turned off.
	 */
	public int progressCounter;
	
	public OnControlListener controlListener;
	
	public SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			new StringBuilder().append("onProgressChanged : ").append(progress).append(" ").append(fromUser);
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			new StringBuilder().append("onStartTrackingTouch : ").append(bar.getProgress());
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			new StringBuilder().append("onStopTrackingTouch : ").append(bar.getProgress());
		}
	};
	
	public MessageVideoPlayer(Context context) {
		super(context);
	}

	public MessageVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void findViews(View view) {
		super.findViews(view);
	}
	
	@Override
	public void onClick(View v) {
		// The parent's click handling runs first. The ids tested below belong to the five buttons
		// whose click listeners are set in findViews.
		super.onClick(v);
		int id = v.getId();
		/*** 暂停 / 开始 播放 ***/
		if (id == R.id.videoStatusSwitch) {
			// When not playing, a tap asks the listener to play. When playing,
			// it asks it to pause.
			if (!isVideoPlaying) {
				if (controlListener != null) {
					controlListener.onPlay();
				}
			} else {
				if (controlListener != null) {
					controlListener.onPause();
				}
			}
		/*** 静音 / 有声 ***/
		} else if (id == R.id.audioSwitch) {
			if (controlListener != null) {
				controlListener.onAudioSwitch();
			}
		} else if (id == R.id.fullScreenSwitch) {
			if (controlListener != null) {
				// The request carries the opposite of the current flag; the flag and layout change
				// only when setFullScreen is called.
				controlListener.onFullScreen(!isFullScreen);
			}
		/*** 全屏下返回 ***/
		} else if (id == R.id.fullScreenBack) {
			if (controlListener != null) {
				// The back button always asks to leave full screen.
				controlListener.onFullScreen(false);
			}
		} else if (id == R.id.fullScreenDownload) {
			if (controlListener != null) {
				controlListener.onDownload();
			}
		}
	}
	
	/*** 是否正在加载 ***/
	public boolean isLoading() {
		return isLoading;
	}
	
	/*** 设置音频按钮的背景 ***/
	public void setAudioIcon(boolean isAudio) {
		if (isAudio) {
			audioSwitch.setImageResource(R.drawable.voice_close_icon_new);
		} else {
			audioSwitch.setImageResource(R.drawable.voice_play_icon_new);
		}
	}

	/*** 设置控制进度条的Timer开关 ***/
	public void setProgressTimerEnabled(boolean on) {
		// Does nothing at all when the inflated layout has no proLoadingLayout.
		if (proLoadingLayout != null) {
			if (on) {
				proLoadingLayout.setVisibility(View.VISIBLE);
				
				// The timer and task are reused if they already exist. Scheduling uses no initial
				// delay and a 40 ms period, which is 25 ticks per second.
				if (updateTimer == null) {
					updateTimer = new Timer();
				}
				
				if (updateTask == null) {
					updateTask = new TimerTask() {
						public void run() {
							Message msg = new Message();
							msg.what = 8;
							progressHandler.sendMessage(msg);
						}
					};
				}
				updateTimer.schedule(updateTask, 0, 40);
			} else {
				if (updateTimer != null) {
					// Both are cancelled and cleared so the next enable builds new ones, because a
					// cancelled Timer or TimerTask cannot be scheduled again.
					updateTimer.cancel();
					updateTimer = null;
				}
				
				if (updateTask != null) {
					updateTask.cancel();
					updateTask = null;
				}
				
				proLoadingLayout.setVisibility(View.GONE);
				progressCounter = 0;
				
				// Turning the timer off also hides the snapshot and brings back the live video
				// view.
				snapView.setVisibility(View.GONE);
				videoPlayView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	public final Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
				progressCounter++;
				// The counter keeps rising, but the shown value stops at 99.
				if (progressCounter < 100) {
					proLoadingView.setProgressNum(progressCounter);
				}
				break;
			} 
			super.handleMessage(msg);
		}
	};

	public void setOnControlListener(OnControlListener controlListener) {
		this.controlListener = controlListener;
	}
	
	public void setPermissionStatus(int readPermission, int sendPermission) {
		// The audio button is shown when either permission value is 0 and hidden otherwise.
		if (readPermission == 0 || sendPermission == 0) {
			audioSwitch.setVisibility(View.VISIBLE);
		} else {
			audioSwitch.setVisibility(View.GONE);
		}
	}
	
	public void showLoadFail() {
		isLoading = false;
		emptyLayout.setVisibility(View.VISIBLE);
		videoArea.setVisibility(View.GONE);
		tipsText.setText(context.getResources().getString(R.string.baby_video_load_fail));
		setProgressTimerEnabled(false);
	}
	
	/*** 加载完成，显示视频区域 ***/
	public void onLoadFinished() {
		isLoading = false;
		videoStatusSwitch.setClickable(true);
		emptyLayout.setVisibility(View.GONE);
		videoArea.setVisibility(View.VISIBLE);
		setProgressTimerEnabled(false);
	}
	
	/*** 开始加载，显示加载进度 ***/
	public void startLoading() {
		// While loading is already under way the call is ignored, so the timer is not scheduled a
		// second time.
		if (!isLoading) {
			this.setControlsShown(true);
			isLoading = true;
			// Play/pause cannot be tapped until onLoadFinished makes it clickable again.
			videoStatusSwitch.setClickable(false);
			emptyLayout.setVisibility(View.GONE);
			videoArea.setVisibility(View.VISIBLE);
			
			setProgressTimerEnabled(true);
		}
	}

}
