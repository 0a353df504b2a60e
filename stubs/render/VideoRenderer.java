// Stand-in for the engine's video renderer (draws the video texture under a PAG template, a LUT
// filter and a background colour with OpenGL), which is not rebuilt here. It keeps what it is
// given, and on the first draw after a surface listener is set it hands that listener a
// SurfaceTexture for the player to fill.
package render;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.bridarex.device.openGL.egl.EglSurfaceView;

import org.libpag.PAGFile;

import java.util.List;

public class VideoRenderer implements EglSurfaceView.Renderer {
    public interface OnSurfaceListener {
        void onSurface(SurfaceTexture surface, int textureId);
    }

    private OnSurfaceListener surfaceListener;
    private boolean surfacePending;
    private SurfaceTexture surfaceTexture;
    private boolean running;
    private float seekRatio;
    private PAGFile pagFile;
    private List<Integer> videoIndexList;
    private String audioPath;
    private int audioStart;
    private int backgroundColor;
    private String videoPath;
    private String filterName;
    private float filterRatio;
    private int videoWidth;
    private int videoHeight;

    public VideoRenderer(Context context) {
    }

    public void setOnSurfaceListener(OnSurfaceListener listener) {
        this.surfaceListener = listener;
        this.surfacePending = true;
    }

    @Override
    public void onDrawFrame() {
        if (surfacePending && surfaceListener != null) {
            surfacePending = false;
            if (surfaceTexture == null) surfaceTexture = new SurfaceTexture(0);
            surfaceListener.onSurface(surfaceTexture, 0);
        }
    }

    public void setPagFile(PAGFile pagFile, List<Integer> videoIndexList, String audioPath, int audioStart) {
        this.pagFile = pagFile;
        this.videoIndexList = videoIndexList;
        this.audioPath = audioPath;
        this.audioStart = audioStart;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setVideo(String path) {
        this.videoPath = path;
    }

    public void setFilter(String name, float ratio) {
        this.filterName = name;
        this.filterRatio = ratio;
    }

    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    public void seekTo(float ratio) {
        this.seekRatio = ratio;
    }

    public void start() {
        running = true;
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public void release() {
        running = false;
        surfaceListener = null;
        if (surfaceTexture != null) surfaceTexture.release();
        surfaceTexture = null;
    }
}
