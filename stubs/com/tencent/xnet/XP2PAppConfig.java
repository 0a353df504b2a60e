/*
 * Stand-in for the Tencent IoT Video SDK's XP2PAppConfig (native SDK, not served by any registry):
 * the app's key and secret and how the link is set up, as the app fills them in.
 */
package com.tencent.xnet;

public class XP2PAppConfig {
    public String appKey = "";
    public String appSecret = "";
    public boolean autoConfigFromDevice;
    public int type;
}
