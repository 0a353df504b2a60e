/*
 * Runs a loop on its own thread that pulls audio frames from the channel's AV session through
 * AVAPIs.avRecvAudioData and queues copies of them on the channel. run logs start and exit around
 * receiveAudio. interrupt clears the volatile running flag, so the loop ends after its current
 * receive call. The loop also ends on any of the three session-ending codes, skips lost frames at
 * once, and sleeps 10 ms on any other negative result.
 */
package app.camera.stream;

import android.annotation.SuppressLint;

import com.tutk.IOTC.AVAPIs;

import app.camera.CameraChannel;
import logging.Logger;

public class AudioRecvThread extends Thread {

    public final CameraChannel avChannel;
    public final StreamClient listener;
    public final String logTag = "IOTCamera";
    public volatile boolean running;

    public AudioRecvThread(CameraChannel av, StreamClient listener) {
        super(String.format("Thread%s", "RecvAudio"));

        this.avChannel = av;
        this.listener = listener;
        running = true;
    }

    @SuppressLint("DefaultLocale")
    public final void receiveAudio() {
        // Both buffers are reused on every pass, so each accepted frame is copied into its own
        // array before it is queued and the next receive can overwrite them.
        byte[] frameInfo = new byte[24];
        byte[] audioBuffer = new byte[1280];
        while (running) {
            int[] outBufSize = new int[1];
            int ret = AVAPIs.avRecvAudioData(avChannel.getConnectionState(), audioBuffer, audioBuffer.length, frameInfo, frameInfo.length, outBufSize);

            // While recording or hardware decode is off, received frames are discarded
            // and receiving continues.
            if (ret >= 0 && !avChannel.isRecordingEnabled()) continue;
            if (ret >= 0 && !avChannel.isHardwareDecode()) continue;
            // The logged codes -20015, -20016 and -20010 mark the session as closed or timed out
            // and end the loop. -20014 returns to the receive at once without the 10 ms sleep.
            if (ret == -20015) {
                Logger.info(logTag, String.format("[%s] AV_ER_SESSION_CLOSE_BY_REMOTE\n", "ThreadRecvAudio"));
                break;
            } else if (ret == -20016) {
                Logger.info(logTag, String.format("[%s] AV_ER_REMOTE_TIMEOUT_DISCONNECT\n", "ThreadRecvAudio"));
                break;
            } else if (ret == -20010) {
                Logger.info(logTag, String.format("[%s] Session cant be used anymore\n", "ThreadRecvAudio"));
                break;
            } else if (ret == -20014) {
                Logger.info(logTag, String.format("[%s] Audio frame losed\n", "ThreadRecvAudio"));
                continue;
            }

            if (ret >= 0) {
                // ret is the count of valid bytes. For example, ret 320 copies bytes 0..319 into a
                // 320-byte array, and ret 0 queues an empty array.
                byte[] newAudioBuffer = new byte[ret];
                System.arraycopy(audioBuffer, 0, newAudioBuffer, 0, ret);

                if (listener != null && avChannel.isHardwareDecode()) {
                    avChannel.queueAudioFrame(frameInfo, newAudioBuffer);
                }
            } else {
                // Other negative results back off for 10 ms. An interrupt during the sleep is only
                // printed; the loop then ends because interrupt has also cleared running.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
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
        Logger.debug(logTag, String.format("[%s] Start\n", "ThreadRecvAudio"));
        receiveAudio();
        Logger.debug(logTag, String.format("[%s] Exit\n", "ThreadRecvAudio"));
    }
}
