/*
 * Builds a 16-byte packet header with version at bytes 0 and 1, three single-byte fields at 2 to
 * 4, the payload length at 12 to 15, and zeros in 5 to 11.
 */
package app.camera;

import com.bridarex.baselib.util.ByteConverter;

/**
 * 对讲/控制包头构造工具。
 */
public class PacketHeaders {

    /** 构造 16 字节包头。 */
    public static byte[] buildPacketHeader(short version, byte frameNo, byte codec, byte channels, int payloadLength) {
        // 前 2 字节为 version，第 2～4 字节为三个单字节字段，最后 4 字节为长度。
        byte[] header = new byte[16];
        byte[] head = ByteConverter.shortToBytes(version);
        System.arraycopy(head, 0, header, 0, 2);
        header[2] = frameNo;
        header[3] = codec;
        header[4] = channels;
        byte[] lengthBytes = ByteConverter.intToBytes(payloadLength);
        // Byte order of the length, like that of the version, follows ByteConverter.
        System.arraycopy(lengthBytes, 0, header, 12, 4);
        return header;
    }
}
