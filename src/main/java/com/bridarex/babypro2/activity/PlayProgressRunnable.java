/*
 * Runnable bound to a detail activity: it stops the video player's playing state and shows
 * download progress for a position out of a total.
 */
package com.bridarex.babypro2.activity;

public class PlayProgressRunnable implements Runnable {
    public final BabyPro2MessageDetailActivity activity;
    public final int position;
    public final int total;
    public final int mode;

    public PlayProgressRunnable(BabyPro2MessageDetailActivity activity, int position, int total, int mode) {
        this.activity = activity;
        this.position = position;
        this.total = total;
        this.mode = mode;
    }

    @Override
    public void run() {
        BabyPro2MessageDetailActivity.getVideoPlayer(activity).setVideoPlaying(false);
        BabyPro2MessageDetailActivity.showDownloadProgressFrom(activity, position, total, mode);
        // Turns IO callbacks off when no seek is pending and either mode is 1 or the position is
        // within 5 of the end. With total 100, position 95 qualifies.
        if (!BabyPro2MessageDetailActivity.isSeekPending(activity) && (mode == 1 || position + 5 >= total)) {
            BabyPro2MessageDetailActivity.updateIoCallbacksFrom(activity, false);
        }
    }

}
