/*
 * Stand-in for the Tencent IoT Video SDK's XP2PCallback (native SDK, not served by any registry).
 * The app implements it; the XP2P stand-in calls it on its event thread.
 */
package com.tencent.xnet;

public interface XP2PCallback {
    void fail(String id, int errorCode);

    void commandRequest(String id, String msg);

    /** A message the device pushed to the app (JSON text); the return value is unused here. */
    String onDeviceMsgArrived(String id, byte[] data, int len);

    /** A chunk of a file or stream started with XP2P.startAvRecvService. */
    void avDataRecvHandle(String id, byte[] data, int len);

    void avDataCloseHandle(String id, String msg, int errorCode);

    /** Link events: XP2P.EVENT_* codes. */
    void xp2pEventNotify(String id, String msg, int event);
}
