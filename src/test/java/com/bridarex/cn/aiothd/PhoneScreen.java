package com.bridarex.cn.aiothd;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The phone's screen for a TextureView, whose texture layer Robolectric does not make: on its first
 * draw the view gets its SurfaceTexture (onSurfaceTextureAvailable), and each frame a player posts to
 * that texture is shown while the view is (onSurfaceTextureUpdated). The view's own detach ends it
 * (onSurfaceTextureDestroyed). The start command's windows draw as Android's do; a test, whose
 * screen draws nothing, calls show for the view.
 */
@Implements(TextureView.class)
public class PhoneScreen extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (view.isAttachedToWindow() && view.isShown()) {
                    show(view);
                }
                if (!view.isAttachedToWindow() || view.getSurfaceTexture() != null) {
                    observer.removeOnPreDrawListener(this);
                }
                return true;
            }
        });
    }

    /** The view drawn: its SurfaceTexture is made the first time, and its listener told. */
    public static void show(TextureView view) {
        if (view.getSurfaceTexture() != null) {
            return;
        }
        SurfaceTexture texture = new SurfaceTexture(false);
        view.setSurfaceTexture(texture);
        texture.setOnFrameAvailableListener(frame -> {
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (view.getSurfaceTexture() == frame && view.isShown() && listener != null) {
                listener.onSurfaceTextureUpdated(frame);
            }
        }, new Handler(Looper.getMainLooper()));
        if (view.getSurfaceTextureListener() != null) {
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
