// Stand-in for the video engine's player, which decodes a video into the renderer's
// SurfaceTexture; the engine is not rebuilt here. It reads the file's size and length, reports
// them as prepared, and keeps the play position by the clock (no frames are decoded).
package media;

import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;

import listener.OnPlayListener;

public class MediaPlayer {
    private OnPlayListener listener;
    private long duration;
    private long basePosition;
    private long startedAt;
    private boolean playing;

    public void setOnPlayListener(OnPlayListener listener) {
        this.listener = listener;
    }

    public void start(String path, SurfaceTexture surface) {
        startAt(path, surface, 0);
    }

    public void startAt(String path, SurfaceTexture surface, int positionMs) {
        int width = 0;
        int height = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            if (listener != null) listener.onError(e);
            return;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        basePosition = Math.min(positionMs, duration);
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        if (listener != null) listener.onPrepared(new MediaItem(width, height), duration);
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        if (!playing) return basePosition;
        return Math.min(duration, basePosition + SystemClock.uptimeMillis() - startedAt);
    }

    public void seekTo(int positionMs) {
        basePosition = Math.max(0, Math.min(positionMs, duration));
        startedAt = SystemClock.uptimeMillis();
    }

    public void pause() {
        basePosition = getCurrentPosition();
        playing = false;
    }

    public void resume() {
        startedAt = SystemClock.uptimeMillis();
        playing = true;
    }

    public void release() {
        pause();
        listener = null;
    }
}
