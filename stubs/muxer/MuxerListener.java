// Part of the video export engine's stand-in (see exporter.VideoExporter): export progress.
package muxer;

public interface MuxerListener {
    void onPrepare();

    void onProgress(int progress, int max);

    void onComplete(String outpath);
}
