/*
 * Polls the channel's AV session for IO control messages and forwards each one to the listener
 * through CameraCommands.sendIOCtrlData. The loop runs until interrupt clears running. It waits on
 * the receive call with a 300 ms timeout and sleeps 100 ms after any negative result.
 */
package app.camera.stream;

import android.annotation.SuppressLint;

import com.tutk.IOTC.AVAPIs;

import app.camera.CameraChannel;
import logging.Logger;

public class IoCtrlRecvThread extends Thread {

    public final CameraChannel avChannel;
    public final StreamClient listener;
    public final String logTag = "IOTCamera";
    public volatile boolean running;

    public IoCtrlRecvThread(CameraChannel av, StreamClient listener) {
        super(String.format("Thread%s", "RecvIOCtrl"));

        this.avChannel = av;
        this.listener = listener;
        running = true;
    }

    @SuppressLint("DefaultLocale")
    public final void receiveIoCtrl() {
        int[] typeNotifyOut = new int[1];
        while (running) {
            // A fresh 4096-byte buffer is made on each pass, so the array handed to the listener
            // is not reused by a later receive.
            final byte[] bufIoCtrl = new byte[4096];
            // With no channel, recording disabled or a negative connection state, the loop spins
            // without sleeping until the state changes or running is cleared.
            if (avChannel == null) continue;
            if (!avChannel.isRecordingEnabled()) continue;
            if (avChannel.getConnectionState() < 0) continue;
            int ret = AVAPIs.avRecvIOCtrl(avChannel.getConnectionState(), typeNotifyOut, bufIoCtrl, bufIoCtrl.length, 300);
            if (ret < 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (listener != null) {
                // The whole 4096-byte buffer is logged and forwarded, not only the bytes counted
                // by ret.
                Logger.verbose(logTag, "RecvIOCtrl=" + (new String(bufIoCtrl)));
                CameraCommands.sendIOCtrlData(avChannel, listener, typeNotifyOut[0], bufIoCtrl);
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        running = false;
    }

    @Override
    public void run() {
        super.run();
        Logger.debug(logTag, String.format("[%s] Start\n", "ThreadRecvIOCtrl"));
        receiveIoCtrl();
        Logger.debug(logTag, String.format("[%s] Exit\n", "ThreadRecvIOCtrl"));
    }
}
