/*
 * Background thread that gets an IOTC session id for a StreamClient and connects it to the device
 * by UID, reporting progress through CameraCommands.sendSessionInfo. run makes one connection
 * attempt and then exits. interrupt also cancels a pending connect through
 * IOTC_Connect_Stop_BySID. The client is marked connected only when the connect call returns a
 * non-negative value.
 */
package app.camera.stream;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_IOTCConnectInput;

import java.util.Locale;

import logging.Logger;

public class ConnectThread extends Thread {

    public final String logTag = "IOTCamera";

    public final StreamClient device;

    public ConnectThread(StreamClient session) {
        super("ThreadConnectDevice");
        this.device = session;
    }

    @SuppressLint("DefaultLocale")
    public final void connectDevice() {
        int sid;
        Logger.info(logTag, "StreamClient start...");
        if (device == null) {
            return;
        }
        // Status codes go out in order: 0 before the session id is requested, 1 once it is
        // non-negative, and 3 if the connect fails. A negative session id returns with no further
        // report.
        CameraCommands.sendSessionInfo(device, 0);
        device.setSessionId(IOTCAPIs.IOTC_Get_SessionID());
        Logger.info(logTag, String.format("IOTC_Get_SessionID code [%d]\n", device.getSessionId()));

        if (device.getSessionId() < 0) {
            return;
        }
        CameraCommands.sendSessionInfo(device, 1);
        int ret = 0;
        // A non-empty nickname selects the connect that carries the nickname as its auth key, with
        // authenticationType 0 and timeout 10; otherwise the parallel connect is used with no key.
        if (!TextUtils.isEmpty(device.getNickname())) {
            St_IOTCConnectInput in = new St_IOTCConnectInput();
            in.authenticationType = 0;
            in.authKey = device.getNickname();
            in.timeout = 10;
            ret = IOTCAPIs.IOTC_Connect_ByUIDEx(device.getUid(), device.getSessionId(), in);
            sid = ret;
            // Any negative return, such as -90 or -42, counts as offline and leaves connected
            // unset.
            if (sid < 0) {
                Logger.info(logTag, "device offline......\n");
                CameraCommands.sendSessionInfo(device, 3);
                return;
            }
            Logger.info(logTag, String.format("Step 2: call IOTC_Connect_ByUIDEx(%s).......\n", "==== Can't print ===="));
        } else {
            ret = IOTCAPIs.IOTC_Connect_ByUID_Parallel(device.getUid(), device.getSessionId());
            sid = ret;
            if (sid < 0) {
                Logger.info(logTag, "device offline......\n");
                CameraCommands.sendSessionInfo(device, 3);
                return;
            }
            Logger.info(logTag, String.format("Step 2: call IOTC_Connect_ByUID_Parallel(%s).......\n", "==== Can't print ===="));
        }
        device.setConnected(true);
    }

    @Override
    public void interrupt() {
        super.interrupt();
        if (device != null) {
            // Cancels any connect pending on the current session id; nothing is stopped while no
            // non-negative id has been assigned.
            if (device.getSessionId() >= 0) {
                int ret = IOTCAPIs.IOTC_Connect_Stop_BySID(device.getSessionId());
                Logger.info(logTag, String.format(Locale.getDefault(), "IOTC_Connect_Stop_BySID sid=[%d]ret=[%d]", device.getSessionId(), ret));
            }
        }
    }

    @Override
    public void run() {
        // The thread is built with a name and no Runnable target, so super.run does nothing and
        // the work is connectDevice alone.
        super.run();
        Logger.info(logTag, String.format("[%s] Start\n", "ThreadConnectDevice"));
        connectDevice();
        Logger.info(logTag, String.format("[%s] Exit\n", "ThreadConnectDevice"));
    }

}
