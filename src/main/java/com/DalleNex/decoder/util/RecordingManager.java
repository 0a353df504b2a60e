/*
 * Owns a single recorder and a recording flag. startRecordingAsync sets the flag and then starts
 * the recorder on a new thread: it sets the video track size, audio at 16 kHz, one channel and 16
 * bits, then the start call, and clears the flag if starting fails. The two write methods forward
 * data only while the flag is set and return whether they forwarded it. stopRecording stops the
 * recorder but leaves the flag alone; markStopped clears it.
 */
package com.DalleNex.decoder.util;

public class RecordingManager {


    /**
     * The JVM creates INSTANCE when this holder class is first used, which is the first
     * getInstance call.
     */
    public static class SingletonHolder {
        public static final RecordingManager INSTANCE = new RecordingManager();

        public static RecordingManager getInstance() {
            return INSTANCE;
        }
    }
    public static RecordingManager getInstance() {
        return SingletonHolder.getInstance();
    }
    
    /**
     * Set by startRecordingAsync; cleared only by a failed start or by markStopped.
     */
    public boolean recording = false;

    public final LocalRecorderWrapper recorder = new LocalRecorderWrapper();

    public final void startRecordingTask(int width, int height, int codecType, String recordWritePath) {

        recorder.setRecorderVideoTrack(width, height);
        recorder.setAudioEnvironment(16000, 1, 16);
        boolean startRecordSuccess = recorder.startRecording(codecType, recordWritePath);
        new StringBuilder().append("startRecordSuccess = ").append(startRecordSuccess).append(" path=").append(recordWritePath);
        // A successful start leaves the flag as startRecordingAsync set it.
        if (!startRecordSuccess) recording = false;
    }

    public boolean writeAudioData(byte[] pcmData) {
        if (!recording) return false;
        recorder.writeAudio(pcmData, pcmData.length);
        return true;
    }

    public boolean writeAudioDataWithFlag(byte[] encodedAudio, boolean isKeyFrame) {
        if (!recording) return false;
        // The third argument passes isKeyFrame through unchanged.
        recorder.writeAudioEncoded(encodedAudio, encodedAudio.length, isKeyFrame);
        return true;
    }

    public void markStopped() {
        recording = false;
    }

    public void startRecordingAsync(int width, int height, int codecType, String recordWritePath) {
        // A second call while the flag is set does nothing, so only one start thread is spawned
        // per recording.
        if (recording) return;
        recording = true;
        new Thread(() -> startRecordingTask(width, height, codecType, recordWritePath)).start();
    }


    public void stopRecording() {
        // The recording flag stays true, so writes still reach the recorder until markStopped is
        // called.
        recorder.stopRecording();
    }
}
