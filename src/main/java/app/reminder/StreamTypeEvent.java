/*
 * Carries one int as a public final field set by the constructor.
 */
package app.reminder;

/**
 * 事件：视频流的分辨率（画面宽度）变了。
 */
public class StreamTypeEvent {
    public final int resolution;

    public StreamTypeEvent(int resolution) {
        this.resolution = resolution;
    }
}
