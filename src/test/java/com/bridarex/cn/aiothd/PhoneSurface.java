/*
 * Shadows Surface so that a Surface built from a SurfaceTexture behaves like a phone's. The
 * texture kept by the constructor selects this behaviour. For such a surface, validity depends
 * only on whether it has been released. lockCanvas hands out a blank Canvas, and each
 * unlockCanvasAndPost fires the texture's frame-available event, so a listener such as the one
 * PhoneScreen.show sets runs once per posted frame. A Surface without a texture goes to Surface's
 * own code or to ShadowNativeSurface. Every inherited method, including the static native ones, is
 * restated here so Robolectric finds it on this class.
 */
package com.bridarex.cn.aiothd;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.HardwareBuffer;
import android.os.Parcel;
import android.view.Surface;
import android.view.SurfaceControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.ref.WeakReference;

/**
 * The start command's Surface (AppLauncher): the phone's Surface made from a SurfaceTexture, which
 * Robolectric's native graphics make invalid, is valid until released, and each frame posted to it
 * reaches the texture's listener (AppLauncher.PhoneScreen shows it). Every other Surface is
 * Robolectric's native one: a shadow's inherited methods are not looked up, so each is handed on.
 */
@Implements(value = Surface.class, callNativeMethodsByDefault = true)
public class PhoneSurface extends ShadowNativeSurface {
    @RealObject
    private Surface surface;
    /**
     * Non-null only for Surfaces made through the SurfaceTexture constructor; null sends every
     * method below down the native path.
     */
    private SurfaceTexture texture;
    /**
     * Written by release and read by isValid and lockCanvas, which may run on other threads;
     * volatile makes the write visible to them.
     */
    private volatile boolean released;

    @Implementation
    protected void __constructor__(SurfaceTexture texture) {
        this.texture = texture;
        // The real constructor still runs, so the native object is made through
        // nativeCreateFromSurfaceTexture below.
        Shadow.invokeConstructor(Surface.class, surface, ReflectionHelpers.ClassParameter.from(SurfaceTexture.class, texture));
    }

    @Implementation
    protected boolean isValid() {
        // For a texture surface, the native validity is ignored: the surface is valid until
        // release, then invalid for good.
        return texture != null ? !released : reflector(SurfaceReflector.class, surface).isValid();
    }

    @Implementation
    protected Canvas lockCanvas(Rect dirty) {
        if (texture == null) {
            // The reflector's direct call runs Surface's own method rather than this shadow, so it
            // does not recurse.
            return reflector(SurfaceReflector.class, surface).lockCanvas(dirty);
        }
        if (released) {
            throw new IllegalStateException("Surface has already been released.");
        }
        // Nothing is drawn anywhere; the canvas only lets callers go on to post.
        return new Canvas();
    }

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
        if (texture == null) {
            super.unlockCanvasAndPost(canvas);
            return;
        }
        // SurfaceTexture delivers frame-available callbacks through this static method. A weak
        // reference to the texture makes it call the texture's listener on that listener's
        // handler, counting one frame per post.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    @Implementation
    @Override
    protected void release() {
        // The flag is set before native release, so a concurrent isValid or lockCanvas sees the
        // surface as gone.
        released = true;
        super.release();
    }

    @Implementation
    @Override
    protected void copyFrom(SurfaceControl other) {
        // This and transferFrom only call the parent, so Robolectric finds them on this class.
        super.copyFrom(other);
    }

    @Implementation
    @Override
    protected void transferFrom(Surface other) {
        super.transferFrom(other);
    }

    /**
     * Each static native method from here on is handed straight to ShadowNativeSurface, for the
     * same lookup reason.
     */
    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        return ShadowNativeSurface.nativeCreateFromSurfaceTexture(texture);
    }

    @Implementation
    protected static long nativeCreateFromSurfaceControl(long control) {
        return ShadowNativeSurface.nativeCreateFromSurfaceControl(control);
    }

    @Implementation
    protected static long nativeGetFromSurfaceControl(long surface, long control) {
        return ShadowNativeSurface.nativeGetFromSurfaceControl(surface, control);
    }

    @Implementation
    protected static long nativeGetFromBlastBufferQueue(long surface, long queue) {
        return ShadowNativeSurface.nativeGetFromBlastBufferQueue(surface, queue);
    }

    @Implementation
    protected static long nativeLockCanvas(long surface, Canvas canvas, Rect dirty) {
        return ShadowNativeSurface.nativeLockCanvas(surface, canvas, dirty);
    }

    @Implementation
    protected static void nativeUnlockCanvasAndPost(long surface, Canvas canvas) {
        ShadowNativeSurface.nativeUnlockCanvasAndPost(surface, canvas);
    }

    @Implementation
    protected static void nativeRelease(long surface) {
        ShadowNativeSurface.nativeRelease(surface);
    }

    @Implementation
    protected static boolean nativeIsValid(long surface) {
        return ShadowNativeSurface.nativeIsValid(surface);
    }

    @Implementation
    protected static boolean nativeIsConsumerRunningBehind(long surface) {
        return ShadowNativeSurface.nativeIsConsumerRunningBehind(surface);
    }

    @Implementation
    protected static long nativeReadFromParcel(long surface, Parcel parcel) {
        return ShadowNativeSurface.nativeReadFromParcel(surface, parcel);
    }

    @Implementation
    protected static void nativeWriteToParcel(long surface, Parcel parcel) {
        ShadowNativeSurface.nativeWriteToParcel(surface, parcel);
    }

    @Implementation
    protected static void nativeAllocateBuffers(long surface) {
        ShadowNativeSurface.nativeAllocateBuffers(surface);
    }

    @Implementation
    protected static int nativeGetWidth(long surface) {
        return ShadowNativeSurface.nativeGetWidth(surface);
    }

    @Implementation
    protected static int nativeGetHeight(long surface) {
        return ShadowNativeSurface.nativeGetHeight(surface);
    }

    @Implementation
    protected static long nativeGetNextFrameNumber(long surface) {
        return ShadowNativeSurface.nativeGetNextFrameNumber(surface);
    }

    @Implementation
    protected static int nativeSetScalingMode(long surface, int mode) {
        return ShadowNativeSurface.nativeSetScalingMode(surface, mode);
    }

    @Implementation
    protected static int nativeForceScopedDisconnect(long surface) {
        return ShadowNativeSurface.nativeForceScopedDisconnect(surface);
    }

    @Implementation
    protected static int nativeAttachAndQueueBufferWithColorSpace(long surface, HardwareBuffer buffer, int colorSpace) {
        return ShadowNativeSurface.nativeAttachAndQueueBufferWithColorSpace(surface, buffer, colorSpace);
    }

    @Implementation
    protected static int nativeSetSharedBufferModeEnabled(long surface, boolean enabled) {
        return ShadowNativeSurface.nativeSetSharedBufferModeEnabled(surface, enabled);
    }

    @Implementation
    protected static int nativeSetAutoRefreshEnabled(long surface, boolean enabled) {
        return ShadowNativeSurface.nativeSetAutoRefreshEnabled(surface, enabled);
    }

    @Implementation
    protected static int nativeSetFrameRate(long surface, float frameRate, int compatibility, int strategy) {
        return ShadowNativeSurface.nativeSetFrameRate(surface, frameRate, compatibility, strategy);
    }

    /**
     * Direct methods run Surface's real code, bypassing this shadow; they serve the texture-less
     * cases of isValid and lockCanvas.
     */
    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        boolean isValid();

        @Direct
        Canvas lockCanvas(Rect dirty);
    }
}
