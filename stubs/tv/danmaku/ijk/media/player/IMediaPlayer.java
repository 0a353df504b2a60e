/*
 * Stand-in for ijkplayer's IMediaPlayer (Tencent IoT Video's build of ijkplayer: native, not served
 * by any registry). Only the members that the app calls; IjkMediaPlayer implements it.
 */
package tv.danmaku.ijk.media.player;

import android.view.SurfaceHolder;

public interface IMediaPlayer {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_ERROR_UNKNOWN = 1;
    int MEDIA_ERROR_IO = -1004;

    void setDisplay(SurfaceHolder holder);

    void start();

    long getDuration();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);

        /** PCM of the audio being played (Tencent's build: used for echo cancellation). */
        void onInfoAudioPcmData(IMediaPlayer mp, byte[] data, int size);

        /** Text of an SEI unit found in the video (Tencent's build). */
        boolean onInfoSEI(IMediaPlayer mp, int what, int extra, String sei);
    }
}
