/*
 * Streams PCM audio through one process-wide AudioTrack: init builds and starts it in stream mode,
 * write feeds bytes to it, and release stops and frees it. All three lock on the class and share
 * the static track, so write does nothing until init has succeeded.
 */
package audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {

    public static AudioTrack track;

    /**
     * Returns at once while a track exists, so the first call's format stays in effect until
     * release; the buffer is the platform minimum for that rate, channel mask and encoding.
     */
    public static synchronized void init(int sampleRateInHz, int channelConfig, int audioFormat) {
        if (track != null) {
            return;
        }

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        AudioTrack newTrack = new AudioTrack(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                new AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRateInHz)
                        .setChannelMask(channelConfig)
                        .build(),
                minBufferSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);

        try {
            newTrack.setVolume(AudioTrack.getMaxVolume());
            newTrack.play();
        } catch (IllegalStateException e) {
            // A track that cannot start is freed and the exception rethrown, leaving track null so
            // a later init can retry.
            newTrack.release();
            throw e;
        }
        track = newTrack;
    }

    public static synchronized void release() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    public static synchronized void write(byte[] buffer, int audioOffset, int numSamples) {
        // Data is dropped silently when there is no track or it is not playing, so writes before
        // init or after release do nothing.
        if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            track.write(buffer, audioOffset, numSamples);
        }
    }
}
