// Stand-in for the video engine's audio player (plays the template or background music beside
// the video, from a start offset); the engine is not rebuilt here. It keeps the track, the offset
// and the play state; no sound is made.
package media;

public class AudioPlayer {
    private String path;
    private int startMs;
    private int positionMs;
    private boolean playing;

    public void start(String path, int startMs) {
        startAt(path, startMs, 0);
    }

    public void startAt(String path, int startMs, int positionMs) {
        this.path = path;
        this.startMs = startMs;
        this.positionMs = positionMs;
        this.playing = path != null && !path.isEmpty();
    }

    public void seekTo(int positionMs) {
        this.positionMs = positionMs;
    }

    public void pause() {
        playing = false;
    }

    public void resume() {
        playing = path != null && !path.isEmpty();
    }

    public void release() {
        playing = false;
        path = null;
    }
}
