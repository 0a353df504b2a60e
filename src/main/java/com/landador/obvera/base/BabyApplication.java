/*
 * Stores the application object in a static field when onCreate runs; until then the field is
 * null.
 */
package com.landador.obvera.base;

import com.bridarex.baselib.base.BaseApplication;

public class BabyApplication extends BaseApplication {
    public static BabyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
