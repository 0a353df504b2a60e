package helper;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds the audio focus for a page that plays a video and tells the page's player what to do
 * when another app takes the sound: a short loss (a call, a notification) pauses it, a lasting
 * loss stops it, and the focus coming back resumes it. release() gives the focus up.
 */
public class CloudHelper implements AudioManager.OnAudioFocusChangeListener {

    public interface PlaybackPresenterListener {
        void onStopPlayer();

        void onPausePlayer();

        void onResumePlayer();
    }

    private final AudioManager audioManager;
    private PlaybackPresenterListener listener;

    public CloudHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setListener(PlaybackPresenterListener listener) {
        this.listener = listener;
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void release() {
        listener = null;
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (listener == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.onStopPlayer();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onPausePlayer();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onResumePlayer();
                break;
        }
    }
}
