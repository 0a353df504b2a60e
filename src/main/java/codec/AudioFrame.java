/*
 * Wraps one encoded AAC audio frame, keeping the given byte array itself rather than a copy.
 */
package codec;

/**
 * 一帧编码后的音频（AAC）。
 */
public class AudioFrame {
    public final byte[] data;

    public AudioFrame(byte[] data) {
        this.data = data;
    }
}
