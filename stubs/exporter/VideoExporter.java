// Stand-in for the video export engine (renders the video under the PAG template, LUT filter and
// background with OpenGL, encodes and muxes it with the music), which is not rebuilt here. On a
// worker thread it writes the source video to the output path unchanged, reporting progress by
// the bytes written, then reports the output path on the main thread; cancel stops it and leaves
// no output.
package exporter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import muxer.MuxerListener;

import org.libpag.PAGFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

public class VideoExporter {
    private String videoPath;
    private String outputPath;
    private MuxerListener listener;
    private volatile boolean cancelled;

    public VideoExporter(Context context) {
    }

    public void setSource(String videoPath, PAGFile pagFile, List<Integer> videoIndexList, String audioPath,
                          int audioStart, String lutPath, float lutValue, int bgColor) {
        this.videoPath = videoPath;
    }

    public void prepare(EGLContext eglContext, String outputPath, int width, int height, String audioPath, int audioStart) {
        this.outputPath = outputPath;
    }

    public void setOnMuxerListener(MuxerListener listener) {
        this.listener = listener;
    }

    public void startLoadingTimer() {
        new Thread(this::export, "VideoExporter").start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void export() {
        MuxerListener l = listener;
        if (l != null) l.onPrepare();
        File source = new File(videoPath);
        File target = new File(outputPath);
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        long total = Math.max(1, source.length());
        long done = 0;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (cancelled) break;
                out.write(buffer, 0, n);
                done += n;
                if (l != null) l.onProgress((int) (done * 100 / total), 100);
            }
        } catch (IOException e) {
            cancelled = true;
        }
        if (cancelled) {
            target.delete();
        } else if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onComplete(outputPath));
        }
    }
}
