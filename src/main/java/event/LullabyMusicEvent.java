package event;

/**
 * Sticky EventBus message from the camera page: the lullaby it plays and its state ("1" playing).
 */
public class LullabyMusicEvent {
    private final String playState;
    private final String songName;

    public LullabyMusicEvent(String playState, String songName) {
        this.playState = playState;
        this.songName = songName;
    }

    public String playState() {
        return playState;
    }

    public String songName() {
        return songName;
    }
}
