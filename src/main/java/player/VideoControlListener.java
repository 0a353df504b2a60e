package player;

/**
 * babypro2's message player controls under the names its detail page handles them by; the
 * player reports them through OnControlListener.
 */
public interface VideoControlListener extends OnControlListener {
    void onAudioToggle();

    void onPlayClick();

    void onSnapClick();

    void onFullScreenChange(boolean isFullScreen);

    @Override
    default void onAudioSwitch() {
        onAudioToggle();
    }

    @Override
    default void onPlay() {
        onPlayClick();
    }

    @Override
    default void onFullScreen(boolean fullScreen) {
        onFullScreenChange(fullScreen);
    }
}
