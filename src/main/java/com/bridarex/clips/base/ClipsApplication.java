/*
 * Application subclass that stores itself in a static field during onCreate. It also holds a
 * static EGL context slot that other code sets, reads (as the export screen does) and clears.
 */
package com.bridarex.clips.base;

import com.bridarex.baselib.base.BaseApplication;

import javax.microedition.khronos.egl.EGLContext;

public class ClipsApplication extends BaseApplication {
    public static ClipsApplication instance;
    /**
     * Null until setEglContext is called, and null again after clearEglContext.
     */
    public static EGLContext eglContext;

    public static EGLContext getEglContext() {
        return eglContext;
    }

    public static void setEglContext(EGLContext eglContext) {
        ClipsApplication.eglContext = eglContext;
    }

    public static void clearEglContext() {
        eglContext = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
