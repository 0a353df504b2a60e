/*
 * Carries one playback progress snapshot to the activity: running it clears the player view's
 * playing flag, passes the position, duration and type on, then, unless playback is paused,
 * deactivates it when the type is 1 or the end is near.
 */
package com.bridarex.babypro2.activity;

/**
 * 回放进度回调任务
 */
public class PlaybackProgressRunnable implements Runnable {
    public final BabyPro2MessageDetailActivity activity;
    public final int position;
    public final int duration;
    public final int type;
    
    public PlaybackProgressRunnable(BabyPro2MessageDetailActivity activity, int position, int duration, int type) {
        this.activity = activity;
        this.position = position;
        this.duration = duration;
        this.type = type;
    }
    
    @Override
    public void run() {
        BabyPro2MessageDetailActivity.getPlayerView(activity).setVideoPlaying(false);
        BabyPro2MessageDetailActivity.updatePlaybackProgress(activity, position, duration, type);
        
        // 类型为1或距结尾不足5时结束
        if (!BabyPro2MessageDetailActivity.isPlaybackPaused(activity)) {
            // With duration 100, position 95 gives 100 >= 100, so playback is deactivated, while
            // position 94 keeps it active.
            if (type == 1 || position + 5 >= duration) {
                BabyPro2MessageDetailActivity.setPlaybackActive(activity, false);
            }
        }
    }
}
