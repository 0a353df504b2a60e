/*
 * Mixes on a background thread started by start(), which opens both files first, so a bad path or
 * a missing track comes back at once as false instead of through the callback. Once started, the
 * thread owns both extractors and releases them however the mix ends. Music that is already AAC
 * goes straight into the MP4 muxer through copySamples; any other format is piped through a
 * decoder and an AAC encoder by transcode. Both paths write the whole video track before any
 * music, and end in onSuccess or, after deleting the partial output, in onFailure.
 */
package mixer;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Lays background music under a video: the video track is copied as it is, and the music, turned
 * into AAC through PCM (copied when it already is AAC), takes the place of the video's own sound
 * (the player mutes it while music plays). The music is cut to the video's length and starts over
 * when it is shorter. The work runs on its own thread; the callback comes from that thread.
 */
public class AudioMixer {
    /**
     * onFailure gets whichever exception stopped the mix, after the partial output file has been
     * deleted.
     */
    public interface Callback {
        void onSuccess(String path);

        void onFailure(Exception e);
    }

    private static final String AAC = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Each dequeue in transcode waits at most 10 ms, so the loop keeps polling the other stages
     * instead of blocking on one.
     */
    private static final long TIMEOUT_US = 10_000;

    private final String videoPath;
    private final String musicPath;
    private final String outputPath;
    private final Callback callback;

    public AudioMixer(String videoPath, String musicPath, String outputPath, Callback callback) {
        this.videoPath = videoPath;
        this.musicPath = musicPath;
        this.outputPath = outputPath;
        this.callback = callback;
    }

    /**
     * Opens both files and starts the mixing thread. False, with nothing started, when either file
     * can't be read or holds no video (or no audio) track.
     */
    public boolean start() {
        // Created outside the try so both can be released on the failure path below.
        MediaExtractor video = new MediaExtractor();
        MediaExtractor music = new MediaExtractor();
        int videoTrack;
        int musicTrack;
        try {
            video.setDataSource(videoPath);
            music.setDataSource(musicPath);
            videoTrack = findTrack(video, "video/");
            musicTrack = findTrack(music, "audio/");
        } catch (IOException | RuntimeException e) {
            videoTrack = -1;
            musicTrack = -1;
        }
        if (videoTrack < 0 || musicTrack < 0) {
            video.release();
            music.release();
            return false;
        }
        int v = videoTrack;
        int m = musicTrack;
        // From here the thread owns both extractors; mix releases them in its finally block.
        new Thread(() -> mix(video, v, music, m), "AudioMixer").start();
        return true;
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, so "video/avc" matches
     * "video/"; -1 when none does, including a file with no tracks.
     */
    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) return i;
        }
        return -1;
    }

    private void mix(MediaExtractor video, int videoTrack, MediaExtractor music, int musicTrack) {
        MediaMuxer muxer = null;
        try {
            MediaFormat videoFormat = video.getTrackFormat(videoTrack);
            // Without a duration key this is 0, and the music is then cut after its samples
            // stamped at time 0.
            long durationUs = videoFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? videoFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            // A track must be selected before readSampleData returns its samples.
            video.selectTrack(videoTrack);
            music.selectTrack(musicTrack);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat musicFormat = music.getTrackFormat(musicTrack);
            // AAC music keeps its own track format, so no codec is needed; both tracks are added
            // before start, as the muxer requires.
            if (AAC.equals(musicFormat.getString(MediaFormat.KEY_MIME))) {
                int videoOut = muxer.addTrack(videoFormat);
                int audioOut = muxer.addTrack(musicFormat);
                muxer.start();
                copySamples(video, muxer, videoOut, Long.MAX_VALUE, false);
                copySamples(music, muxer, audioOut, durationUs, true);
            } else {
                transcode(video, videoFormat, music, musicFormat, muxer, durationUs);
            }
            // Nulled after release so the catch block does not release it a second time.
            muxer.stop();
            muxer.release();
            muxer = null;
            callback.onSuccess(outputPath);
        } catch (Exception e) {
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
            new File(outputPath).delete();
            callback.onFailure(e);
        } finally {
            video.release();
            music.release();
        }
    }

    /**
     * Writes the selected track's samples up to untilUs; with loop, the source starts over (its
     * times shifted past the last sample) until untilUs is reached.
     */
    private static void copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long untilUs, boolean loop) {
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long offsetUs = 0;
        long lastUs = 0;
        while (true) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                // Stops when not looping, when the source ended without passing time 0 (restarting
                // would never move time forward), or when another round would start at or past
                // untilUs.
                if (!loop || lastUs == 0 || offsetUs + lastUs >= untilUs) break;
                // Example: 30 s music whose last sample is at 29_977_000 µs under a 70 s video:
                // rounds start at 0, 29_977_001 and 59_954_002, and the third breaks once a
                // shifted time exceeds 70_000_000.
                offsetUs += lastUs + 1;
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                continue;
            }
            long timeUs = offsetUs + extractor.getSampleTime();
            if (timeUs > untilUs) break;
            // Kept in unshifted source time, so it measures one round's length.
            lastUs = Math.max(lastUs, extractor.getSampleTime());
            // The extractor's sync flag becomes the muxer's key-frame flag.
            info.set(0, size, timeUs, (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
    }

    /**
     * Decodes the music to PCM and encodes it to AAC, feeding the encoder until the video's length
     * (the music starting over when it ends). The muxer starts once the encoder gives its format.
     */
    private static void transcode(MediaExtractor video, MediaFormat videoFormat, MediaExtractor music,
                                  MediaFormat musicFormat, MediaMuxer muxer, long durationUs) throws IOException {
        // Kept so the AAC output matches the source's layout; the PCM time step below also uses
        // them.
        int sampleRate = musicFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = musicFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        MediaCodec decoder = MediaCodec.createDecoderByType(musicFormat.getString(MediaFormat.KEY_MIME));
        MediaCodec encoder = MediaCodec.createEncoderByType(AAC);
        MediaFormat aacFormat = MediaFormat.createAudioFormat(AAC, sampleRate, channels);
        aacFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        aacFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);
        try {
            decoder.configure(musicFormat, null, null, 0);
            encoder.configure(aacFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            decoder.start();
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo pcmInfo = new MediaCodec.BufferInfo();
            // Index of a decoder output buffer not yet fully handed to the encoder, -1 when none.
            int pendingOut = -1;
            // One flag per stage: extractor to decoder, decoder to encoder, encoder to muxer; the
            // loop ends only when the encoder emits end of stream.
            boolean inputDone = false;
            boolean decodeDone = false;
            boolean encodeDone = false;
            long offsetUs = 0;
            long lastUs = 0;
            int audioOut = -1;
            while (!encodeDone) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = music.readSampleData(decoder.getInputBuffer(in), 0);
                        // Same restart rule and offset as copySamples, retried into the same input
                        // buffer.
                        if (size < 0 && lastUs > 0 && offsetUs + lastUs < durationUs) {
                            offsetUs += lastUs + 1;
                            music.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            size = music.readSampleData(decoder.getInputBuffer(in), 0);
                        }
                        long timeUs = offsetUs + music.getSampleTime();
                        // End of stream travels as an empty buffer once the music runs out or its
                        // shifted time passes the video's length.
                        if (size < 0 || timeUs > durationUs) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            lastUs = Math.max(lastUs, music.getSampleTime());
                            decoder.queueInputBuffer(in, 0, size, timeUs, 0);
                            music.advance();
                        }
                    }
                }
                if (!decodeDone) {
                    // A decoded chunk waits in pendingOut until the encoder has room for it.
                    if (pendingOut < 0) pendingOut = decoder.dequeueOutputBuffer(pcmInfo, TIMEOUT_US);
                    int in = pendingOut >= 0 ? encoder.dequeueInputBuffer(TIMEOUT_US) : -1;
                    if (in >= 0) {
                        ByteBuffer pcm = decoder.getOutputBuffer(pendingOut);
                        ByteBuffer target = encoder.getInputBuffer(in);
                        // A decoded chunk can be larger than the encoder's input buffer, so only
                        // what fits is copied now.
                        int size = Math.min(pcmInfo.size, target.remaining());
                        pcm.position(pcmInfo.offset);
                        pcm.limit(pcmInfo.offset + size);
                        target.put(pcm);
                        boolean whole = size == pcmInfo.size;
                        // End of stream goes on only with the last piece of the last chunk.
                        decodeDone = whole && (pcmInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        encoder.queueInputBuffer(in, 0, size, pcmInfo.presentationTimeUs,
                                decodeDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (whole) {
                            decoder.releaseOutputBuffer(pendingOut, false);
                            pendingOut = -1;
                        } else {
                            // The rest of the chunk waits for the next encoder buffer.
                            pcmInfo.offset += size;
                            pcmInfo.size -= size;
                            // Counts two bytes per sample per channel; e.g. 4096 bytes of 44100 Hz
                            // stereo are 1024 frames, advancing the time by 1_024_000_000 / 44100
                            // = 23219 µs.
                            pcmInfo.presentationTimeUs += size / (2L * channels) * 1_000_000L / sampleRate;
                        }
                    }
                }
                int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // The encoder's format arrives before its first data; both tracks are added then,
                // and the whole video is written before any audio.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    int videoOut = muxer.addTrack(videoFormat);
                    audioOut = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    copySamples(video, muxer, videoOut, Long.MAX_VALUE, false);
                } else if (out >= 0) {
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // Codec-config buffers are skipped because the encoder's output format already
                    // carries them, and nothing is written before the audio track exists.
                    if (!config && info.size > 0 && audioOut >= 0) {
                        muxer.writeSampleData(audioOut, encoder.getOutputBuffer(out), info);
                    }
                    encodeDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.releaseOutputBuffer(out, false);
                }
            }
        } finally {
            // Released on every exit; exceptions still reach mix's catch block.
            decoder.release();
            encoder.release();
        }
    }
}
