// Stand-in for the JPush SDK (cn.jpush.android), which no registry serves (a push service).
// The hook for vendor push channels; the stand-in has none, so it only follows the Activity.
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;

public class JPluginPlatformInterface {
    public JPluginPlatformInterface(Context context) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }
}
