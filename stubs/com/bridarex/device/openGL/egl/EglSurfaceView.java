// Stand-in for the app's EGL surface view (a GLSurfaceView with its own EGL context), part of the
// video render engine that is not rebuilt here. No GL runs: requestRender hands one draw to the
// renderer on the main thread, and it has no EGL context
// to share.
package com.bridarex.device.openGL.egl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLContext;

public class EglSurfaceView extends SurfaceView {
    public interface Renderer {
        void onDrawFrame();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Renderer renderer;
    private int renderMode;
    private boolean paused;

    public EglSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void requestRender() {
        handler.post(() -> {
            if (renderer != null && !paused) renderer.onDrawFrame();
        });
    }

    /** Draws again with what the renderer now holds (a new video, template or music). */
    public void reload() {
        requestRender();
    }

    /** No EGL context is made on the JVM, so there is none to share with an exporter. */
    public EGLContext getEglContext() {
        return null;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        renderer = null;
    }
}
