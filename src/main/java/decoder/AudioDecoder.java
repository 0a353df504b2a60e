package decoder;

/**
 * 音频解码：设备的 G.711 A-law 音频转为 16 位小端 PCM，一个输入字节得两个输出字节。
 */
public class AudioDecoder {

    /**
     * Decodes length bytes from offset into out and returns the PCM byte count, length * 2
     * (less when out is shorter).
     */
    public static int decode(byte[] in, int offset, int length, byte[] out) {
        int count = Math.min(length, out.length / 2);
        for (int i = 0; i < count; i++) {
            int a = (in[offset + i] ^ 0x55) & 0xFF;
            int t = (a & 0x0F) << 4;
            int segment = (a & 0x70) >> 4;
            if (segment == 0) {
                t += 8;
            } else {
                t = (t + 0x108) << (segment - 1);
            }
            int sample = (a & 0x80) != 0 ? t : -t;
            out[2 * i] = (byte) sample;
            out[2 * i + 1] = (byte) (sample >> 8);
        }
        return count * 2;
    }
}
