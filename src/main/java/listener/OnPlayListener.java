package listener;

import media.MediaItem;

/**
 * Events of the clip player (media.MediaPlayer) that ClipVideoView follows.
 */
public interface OnPlayListener {
    void onStart();

    void onPrepared(MediaItem videoSize, long duration);

    void onError(Exception e);

    void onProgress(long duration);

    void onComplete();
}
