/*
 * Stand-in for the Tencent IoT Video SDK's AudioRecordUtil (native SDK, not served by any
 * registry): records the microphone with android.media.AudioRecord and sends the PCM over the
 * link's talk channel (XP2P.dataSend) until stopped. The player's PCM handed in for echo
 * cancellation is kept as the latest reference; this stand-in cancels no echo.
 */
package com.tencent.iot.video.link.util.audio;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tencent.xnet.XP2P;

public class AudioRecordUtil {
    private final String id;
    private final int sampleRate;
    private final int channel;
    private final int encoding;
    private volatile Thread recorder;
    private volatile byte[] playerPcm;

    public AudioRecordUtil(Context context, String id, int sampleRate, int channel, int encoding) {
        this.id = id;
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.encoding = encoding;
    }

    public void start() {
        if (recorder != null) return;
        Thread thread = new Thread(this::record, "AudioRecordUtil");
        thread.setDaemon(true);
        recorder = thread;
        thread.start();
    }

    public void stop() {
        Thread thread = recorder;
        recorder = null;
        if (thread != null) thread.interrupt();
    }

    public void setPlayerPcmData(byte[] data) {
        playerPcm = data;
    }

    private void record() {
        int minimum = AudioRecord.getMinBufferSize(sampleRate, channel, encoding);
        // 20 ms of 16-bit mono PCM per send.
        byte[] buffer = new byte[Math.max(sampleRate / 50 * 2, 320)];
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, encoding,
                    Math.max(minimum, buffer.length * 4));
        } catch (RuntimeException e) {
            recorder = null;
            return;
        }
        try {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) return;
            audioRecord.startRecording();
            long due = System.nanoTime();
            while (recorder == Thread.currentThread()) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) XP2P.dataSend(id, buffer, read);
                // At most real time, also where read returns at once.
                due += 20_000_000L;
                long wait = due - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (InterruptedException | RuntimeException e) {
            // stopped
        } finally {
            audioRecord.release();
            if (recorder == Thread.currentThread()) recorder = null;
        }
    }
}
