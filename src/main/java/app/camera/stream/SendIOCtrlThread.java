/*
 * Drains queued command frames for one camera channel and sends each one to the device over the AV
 * channel, retrying failures, on its own named thread. run() logs, then sendLoop() polls the
 * CameraChannel's frameQueue while running is true. Nothing is sent until the channel's recording
 * flag is on, and StartDeviceThread sets that flag after a successful start. Each send's outcome
 * goes to CameraCommands.sendIOCtrlCallback with a success flag. interrupt() both wakes a sleeping
 * thread and clears running, so the loop exits at its next check.
 */
package app.camera.stream;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tutk.IOTC.AVAPIs;

import app.camera.CameraChannel;
import app.camera.FrameQueue;
import logging.Logger;
import util.ByteUtils;

public class SendIOCtrlThread extends Thread
{
    public final CameraChannel device;
    public final StreamClient callback;
    public final String logTag = "IOTCamera";
    /**
     * Volatile so that the loop sees the value when interrupt() clears it from another thread.
     */
    public volatile boolean running;

    public SendIOCtrlThread(CameraChannel channel, StreamClient session) {
        super("ThreadSendIOCtrl");
        this.device = channel;
        this.callback = session;
        this.running = true;
    }

    @SuppressLint("DefaultLocale")
    public final void sendLoop() {
        while (running) {
            if (device == null || !device.isRecordingEnabled()) {
                sleepBriefly();
                continue;
            }
            FrameQueue.Frame frame = device.frameQueue.dequeue();
            // A null frame, or a frame with a negative channel, is skipped after the same 200 ms
            // pause as the idle case.
            if (frame == null || frame.channel < 0) {
                sleepBriefly();
                continue;
            }
            // Allows up to 20 attempts, 50 ms apart on failure. If all 20 return a negative code,
            // the callback gets that last code with false, after about one second of sleeps. The
            // first non-negative code reports true, and setting the counter to zero ends the retry
            // loop.
            int maxRetries = 20;
            while (maxRetries > 0) {
                int rc = AVAPIs.avSendIOCtrl(frame.channel, frame.type, frame.data, frame.data.length);
                Logger.debug(logTag, "type[" + frame.type + "]" + "  channel=" + "[" + frame.channel + "]" + "  resend=[" + maxRetries + "]" + "  ret=[" + rc + "]" + "  msg=" + ByteUtils.bytesToString(frame.data));
                if (rc < 0) {
                    Logger.debug(logTag, String.format(frame.type + " failed[%d]\n", rc));
                    try {
                        Thread.sleep(50L);
                        if (--maxRetries == 0 && callback != null) {
                            CameraCommands.sendIOCtrlCallback(device, callback, frame.type, frame.data, rc, false);
                        }
                    } catch (InterruptedException e2) {
                        Logger.debug(logTag, TextUtils.isEmpty(e2.getMessage()) ? "Exception info is null !!!" : e2.getMessage());
                        break;
                    }
                } else {
                    if (callback != null) {
                        CameraCommands.sendIOCtrlCallback(device, callback, frame.type, frame.data, rc, true);
                    }
                    maxRetries = 0;
                }
            }
        }
    }
    public final void sleepBriefly() {
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void interrupt() {
        super.interrupt();
        this.running = false;
    }
    @Override
    public void run() {
        super.run();
        Logger.debug(this.logTag, String.format("[%s] Start\n", "ThreadSendIOCtrl"));
        sendLoop();
        Logger.debug(this.logTag, String.format("[%s] Exit\n", "ThreadSendIOCtrl"));
    }
}
