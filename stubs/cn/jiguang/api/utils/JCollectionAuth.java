// Stand-in for the JiGuang SDK (cn.jiguang), which no registry serves: the user's consent to the
// SDK's data collection. The stand-in collects nothing, with or without it.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    public static void setAuth(Context context, boolean auth) {
    }
}
