/*
 * Starts the AV client on one camera channel once the session is up, then publishes the outcome.
 * startDevice() waits for the StreamClient to report connected. It then builds the start config
 * from the client's session id, account and password and the channel's id, and calls
 * avClientStartEx. The returned index is stored on the channel whatever its sign. A negative index
 * maps to a session status code; a non-negative one is handed to StartCallback, status 2 is sent,
 * and the channel's recording flag is set, which lets SendIOCtrlThread begin sending.
 */
package app.camera.stream;

import android.annotation.SuppressLint;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.St_AVClientStartInConfig;
import com.tutk.IOTC.St_AVClientStartOutConfig;

import app.camera.CameraChannel;
import logging.Logger;

public class StartDeviceThread extends Thread
{

    public interface StartCallback {
        void onStarted(int i);
    }

    public final CameraChannel device;
    public final StreamClient connection;
    public final StartCallback startCallback;
    public final String logTag = "IOTCamera";
    /**
     * Cleared by interrupt(); the connect wait checks it between sleeps.
     */
    public volatile boolean running = true;

    public StartDeviceThread(CameraChannel camera, StreamClient client, StartCallback startCallback) {
        super("ThreadStartDevice");
        this.device = camera;
        this.connection = client;
        this.startCallback = startCallback;
    }

    @SuppressLint("DefaultLocale")
    public final void startDevice() {
        // Waits in 100 ms steps with no timeout. An interrupt ends the wait and nothing is started.
        while (!this.connection.isConnected()) {
            if (!running) return;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        }
        St_AVClientStartInConfig stInConfig = new St_AVClientStartInConfig();
        stInConfig.iotc_session_id = this.connection.getSessionId();
        stInConfig.iotc_channel_id = this.device.getChannelId();
        stInConfig.account_or_identity = this.connection.getAccount();
        stInConfig.password_or_token = this.connection.getPassword();
        stInConfig.timeout_sec = 30;
        stInConfig.security_mode = 0;
        stInConfig.auth_type = 0;
        stInConfig.resend = 1;
        St_AVClientStartOutConfig stOutConfig = new St_AVClientStartOutConfig();
        Object[] objArr = new Object[6];
        int avIndex = AVAPIs.avClientStartEx(stInConfig, stOutConfig);
        objArr[0] = Integer.valueOf(avIndex);
        objArr[1] = Integer.valueOf(stOutConfig.server_type);
        objArr[2] = Integer.valueOf(stOutConfig.resend);
        objArr[3] = Integer.valueOf(stOutConfig.two_way_streaming);
        objArr[4] = Integer.valueOf(stOutConfig.sync_recv_data);
        objArr[5] = Integer.valueOf(stOutConfig.security_mode);
        Logger.debug(this.logTag, String.format("Step 2: call avClientStart(avIndex=%d)[server_type=%d,resend=%d,two_way_streaming=%d,sync_recv_data=%d,security_mode=%d].......\n", objArr));
        // Stored before the sign check, so the channel also holds the negative index when the
        // start fails.
        this.device.setConnectionState(avIndex);
        if (avIndex < 0) {
            Logger.debug(this.logTag, String.format("avClientStart failed[%d]\n", Integer.valueOf(avIndex)));
            // Two specific failure codes get their own statuses, 6 and 5, and any other negative
            // result sends 8. In every failure case the recording flag stays off, so
            // SendIOCtrlThread keeps idling.
            switch (avIndex) {
                case -20011:
                    CameraCommands.sendSessionInfo(this.connection, 6);
                    return;
                case -20009:
                    CameraCommands.sendSessionInfo(this.connection, 5);
                    return;
                default:
                    CameraCommands.sendSessionInfo(this.connection, 8);
                    return;
            }
        }
        // The callback receives the index before status 2 goes out and before sending is enabled
        // on the channel.
        this.startCallback.onStarted(avIndex);
        CameraCommands.sendSessionInfo(this.connection, 2);
        this.device.setRecordingEnabled(true);
    }

    @Override
    public void interrupt() {
        super.interrupt();
        running = false;
    }

    @Override
    public void run() {
        super.run();
        Logger.debug(this.logTag, String.format("[%s] Start\n",
            new Object[] { "ThreadStartDevice" }));
        startDevice();
        Logger.debug(this.logTag, String.format("[%s] Exit\n",
            new Object[] { "ThreadStartDevice" }));
    }
}
