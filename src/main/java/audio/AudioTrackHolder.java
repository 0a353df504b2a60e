/*
 * Plays 16-bit mono PCM at a caller-chosen rate through a lazily created singleton. start builds
 * and starts the track, write pushes bytes while it plays, and stop frees it, all locking on the
 * instance. The playing flag records whether start succeeded, and write checks it before touching
 * the track.
 */
package audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioTrackHolder {

    public static AudioTrackHolder instance;

    public AudioTrack track;

    /**
     * Becomes true only after play() returns without IllegalStateException; stop and a failed play
     * clear it.
     */
    public boolean playing;

    public static AudioTrackHolder getInstance() {
        if (instance == null) {
            synchronized (AudioTrackHolder.class) {
                if (instance == null) {
                    instance = new AudioTrackHolder();
                }
            }
        }
        return instance;
    }

    public synchronized void start(int sampleRateInHz) {
        if (playing) {
            return;
        }

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        track = new AudioTrack(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRateInHz)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                minBufferSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);

        track.setVolume(AudioTrack.getMaxVolume());

        // An uninitialized track is released and dropped, and a track already reported as playing
        // is left alone; in both cases playing keeps its old value.
        if (null == track || track.getState() == AudioTrack.STATE_UNINITIALIZED || AudioTrack.PLAYSTATE_PLAYING == track.getPlayState()) {
            if (track != null && track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                track.release();
                track = null;
            }
            return;
        }

        try {
            track.play();
            playing = true;
        } catch (IllegalStateException e) {
            // A failed play keeps the track object but leaves playing false, so write rejects
            // later calls.
            e.printStackTrace();
            playing = false;
        }
    }

    public synchronized void stop() {
        if (track != null) {
            try {
                track.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                // Release sits in finally so the track is freed and nulled even when stop throws.
                track.release();
                track = null;
            }
        }

        playing = false;
    }

    /**
     * @param buffer 数据
     * @param offset 偏移量
     * @param length 长度
     */
    public synchronized void write(byte[] buffer, int offset, int length) throws Exception {
        // A missing track throws a plain Exception and a cleared playing flag throws
        // IllegalStateException, but a track whose own state is not playing just drops the data.
        if (track == null) {
            throw new Exception("AudioTrack is null");
        }

        if (!playing) {
            throw new IllegalStateException("AudioTrack is nor init.");
        }

        if (track.getState() == AudioTrack.STATE_UNINITIALIZED || AudioTrack.PLAYSTATE_PLAYING != track.getPlayState()) {
            return;
        }

        track.write(buffer, offset, length);
    }
}
