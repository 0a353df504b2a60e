/*
 * Decodes a little-endian AV frame header into public int fields read at fixed byte offsets 0
 * through 23, keeping the header array and the extra data by reference. CameraChannel builds one
 * per queued frame, and consumers read it through the getters.
 */
package app.camera;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * AV 帧头包装类，负责把裸头结构解释成业务层可读字段。
 */
public class FrameHeader {
    public int codecId;
    public int keyFlag;
    public int frameRate;
    public int frameNo;
    public int frameSize;
    public int sampleBits;
    public int timestamp;
    public int[] videoSize = new int[2];
    public int width;
    public int height;
    public int channels;
    public int payloadLength;
    public int sequence;
    public int audioMode;
    public byte[] frameData;
    public byte[] extraData;

    /**
     * frame 为帧头数据，按小端字节序解析；extra 原样保存。
     */
    public FrameHeader(byte[] frame, byte[] extra) {
        this.frameData = frame;
        // wrap shares the array without copying; every read below uses an absolute index, so a
        // header shorter than 24 bytes throws IndexOutOfBoundsException at the first out-of-range
        // read.
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).clear();
        // Not masked like the other fields, so bytes 0 and 1 are read as a signed short and values
        // above 0x7FFF come out negative.
        this.codecId = buffer.getShort(0);
        // get reads a single byte; masking with 0xFF gives an unsigned value from 0 to 255.
        this.keyFlag = buffer.get(2) & 0xFF;
        this.audioMode = buffer.get(3) & 0xFF;
        this.frameRate = buffer.get(4) & 0xFF;
        this.channels = buffer.get(5) & 0xFF;
        this.videoSize[0] = buffer.get(6) & 0xFF;
        this.videoSize[1] = buffer.get(7) & 0xFF;
        this.timestamp = buffer.getInt(8);
        this.frameNo = buffer.getInt(12);
        this.frameSize = buffer.get(16) & 0xFF;
        this.sampleBits = buffer.get(17) & 0xFF;
        this.width = buffer.get(18) & 0xFF;
        this.height = buffer.get(19) & 0xFF;
        // Masking keeps the two bytes unsigned: bytes 0x10 0x02 at offsets 20 and 21 give 0x0210,
        // which is 528, and 0xFF 0xFF gives 65535 instead of -1.
        this.payloadLength = buffer.getShort(20) & 0xFFFF;
        this.sequence = buffer.getShort(22) & 0xFFFF;
        this.extraData = extra;
    }

    public boolean isKeyFrame() {
        // True only when byte 2 holds exactly 1; any other value counts as a non-key frame.
        return this.keyFlag == 1;
    }

    public int getChannels() {
        return this.channels;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public byte[] getExtraData() {
        return this.extraData;
    }

    public byte[] getFrameData() {
        return this.frameData;
    }

    public int getPayloadLength() {
        return this.payloadLength;
    }

    public int getFrameSize() {
        return this.frameSize;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public int getSampleBits() {
        return this.sampleBits;
    }

    public int getCodecId() {
        return this.codecId;
    }

    public int getSequence() {
        return this.sequence;
    }
}
