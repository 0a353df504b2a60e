/*
 * Keeps process-wide static references for other code: the application instance, published when
 * onCreate runs, and a stream session and camera that are set as a pair.
 */
package com.bridarex.chair.base;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.baselib.base.BaseApplication;

import app.camera.stream.StreamClient;

public class ChairApplication extends BaseApplication {
    public static ChairApplication instance;
    public static StreamClient session;
    public static MyCamera camera;

    public static MyCamera getCamera() {
        return camera;
    }

    public static StreamClient getSession() {
        return session;
    }

    /**
     * Replaces both references in one call. Both start as null, and the getters return whatever
     * was stored last, including null.
     */
    public static void setSessionAndCamera(StreamClient s, MyCamera c) {
        session = s;
        camera = c;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
