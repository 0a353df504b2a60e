/*
 * Holds one shared encoder. setFormat must start it before process does anything. Each process
 * call feeds one PCM chunk and drains whatever output is ready, and release stops the encoder. All
 * three methods lock the one instance, so a feed and a release never interleave.
 */
package codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * 音频编码：把 16 位 PCM 编成 AAC 帧，供录像写入。
 */
public class AudioCodec {

    private static AudioCodec instance;

    private MediaCodec codec;
    private MediaFormat format;

    public static synchronized AudioCodec getInstance() {
        if (instance == null) {
            instance = new AudioCodec();
        }
        return instance;
    }

    /**
     * Starts an encoder for this format. Calling it again with the same format keeps the running
     * encoder.
     */
    public synchronized void setFormat(MediaFormat format) {
        // This is an identity check: an equal but different MediaFormat object restarts the
        // encoder.
        if (codec != null && format == this.format) {
            return;
        }
        release();
        this.format = format;
        try {
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            // A failed create or configure leaves codec null, so process does nothing until a
            // later setFormat succeeds.
            codec = null;
        }
    }

    /**
     * Queues the PCM and hands every encoded frame that is ready to output. Without a started
     * encoder nothing happens.
     */
    public synchronized void process(byte[] pcm, Consumer<AudioFrame> output) {
        if (codec == null) {
            return;
        }
        try {
            // This waits up to 10 ms (10,000 µs) for an input buffer; if none frees up, this chunk
            // is dropped.
            int in = codec.dequeueInputBuffer(10_000);
            if (in >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                // Longer PCM is cut off: with 8192 bytes of PCM and 4096 bytes free, only the
                // first 4096 are queued.
                int length = Math.min(pcm.length, buffer.remaining());
                buffer.put(pcm, 0, length);
                // Timestamps come from System.nanoTime in microseconds at queueing time, not from
                // the sample count.
                codec.queueInputBuffer(in, 0, length, System.nanoTime() / 1000, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // With a zero timeout, only output that is already finished is drained; later frames
            // come out on a later call. A negative index ends the loop.
            for (int out = codec.dequeueOutputBuffer(info, 0); out >= 0; out = codec.dequeueOutputBuffer(info, 0)) {
                ByteBuffer buffer = codec.getOutputBuffer(out);
                byte[] frame = new byte[info.size];
                // info.size bytes are copied from info.offset before the buffer goes back to the
                // codec.
                buffer.position(info.offset);
                buffer.get(frame);
                codec.releaseOutputBuffer(out, false);
                // Codec-config buffers and empty buffers are not passed on.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && frame.length > 0) {
                    output.accept(new AudioFrame(frame));
                }
            }
        } catch (IllegalStateException e) {
            // After an IllegalStateException the encoder is released, so later calls do nothing
            // until setFormat starts a new one.
            release();
        }
    }

    public synchronized void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            codec.release();
            codec = null;
        }
    }
}
