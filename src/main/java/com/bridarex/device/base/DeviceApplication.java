/*
 * Keeps a static reference to the application object, set when onCreate runs. It also holds a
 * static EGL context that other code can store, read and clear; none of this access is
 * synchronized.
 */
package com.bridarex.device.base;

import com.bridarex.baselib.base.BaseApplication;

import javax.microedition.khronos.egl.EGLContext;

public class DeviceApplication extends BaseApplication {
    public static DeviceApplication instance;

    public static EGLContext eglContext;

    public static EGLContext getEglContext() {

        return eglContext;
    }

    public static void clearEglContext() {

        eglContext = null;
    }

    public static void setEglContext(EGLContext ec) {

        eglContext = ec;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        instance = this;
    }
}
