/*
 * Gives the inherited LocalRecording methods descriptive public names so RecordingManager can
 * drive recording; every method forwards its arguments unchanged to the superclass and returns any
 * result it gives.
 */
package com.DalleNex.decoder.util;

import com.tutk.IOTC.LocalRecording;

public class LocalRecorderWrapper extends LocalRecording {

    public void writeAudio(byte[] data, int length) {
        // The length argument is passed as given, separately from the array; RecordingManager
        // always passes the full array length.
        super.c(data, length);
    }

    public void writeAudioEncoded(byte[] encodedData, int size, boolean eof) {
        super.a(encodedData, size, eof);
    }

    /**
     * Returns the superclass result unchanged. On false RecordingManager clears its recording flag.
     */
    public boolean startRecording(int codecType, String path) {
        return super.a(codecType, path);
    }

    @Override
    public void setAudioEnvironment(int sampleRate, int channels, int bitDepth) {
        // RecordingManager calls this with 16000, 1, 16 before starting a recording.
        super.setAudioEnvironment(sampleRate, channels, bitDepth);
    }

    @Override
    public void setRecorderVideoTrack(int width, int height) {
        super.setRecorderVideoTrack(width, height);
    }

    @Override
    public void setSkipAudio() {
        super.setSkipAudio();
    }

    @Override
    public boolean stopRecording() {
        return super.stopRecording();
    }
}
