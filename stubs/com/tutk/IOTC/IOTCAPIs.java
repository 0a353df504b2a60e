// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry): IOTC sessions to the
 * StandInDevice cameras of this process. Error codes are the SDK's: -14 invalid session,
 * -19 device not found, -23 remote timeout (camera went offline), -90 device offline.
 */
public class IOTCAPIs {
    static int aliveTimeoutSec = 60;

    public static int IOTC_Get_SessionID() {
        return StandInDevice.newSession();
    }

    /** Returns the session id once the camera answers, or an error. */
    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        return StandInDevice.connect(uid, sid);
    }

    public static int IOTC_Connect_ByUIDEx(String uid, int sid, St_IOTCConnectInput input) {
        return StandInDevice.connect(uid, sid);
    }

    public static int IOTC_Connect_Stop_BySID(int sid) {
        return StandInDevice.stopConnect(sid);
    }

    /** 0 and the connection mode (2, LAN) while the camera is there, else an error. */
    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        int result = StandInDevice.check(sid);
        if (result == 0 && info != null) info.Mode = 2;
        return result;
    }

    public static int IOTC_Session_Close(int sid) {
        return StandInDevice.closeSession(sid);
    }

    public static void IOTC_Setup_Session_Alive_Timeout(int seconds) {
        aliveTimeoutSec = seconds;
    }
}
