package player;

/**
 * What the message video player asks of its page: full screen on or off, play, pause; the audio
 * switch and download buttons do nothing unless the page takes them.
 */
public interface OnControlListener {
    void onFullScreen(boolean fullScreen);

    void onPlay();

    void onPause();

    default void onAudioSwitch() {
    }

    default void onDownload() {
    }
}
