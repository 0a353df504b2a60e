// Part of the video engine's stand-in (see media.MediaPlayer): a video's width and height.
package media;

public class MediaItem {
    private final int width;
    private final int height;

    public MediaItem(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
