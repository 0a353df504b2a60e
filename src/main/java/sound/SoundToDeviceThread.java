/*
 * Runs the phone-to-camera talk path on its own thread. It records 20 ms microphone frames,
 * cancels echo whenever the channel has camera audio pending, packs each frame to one byte a
 * sample, and sends it with a header over the channel's AV connection. begin() must set running
 * before the loop first checks it; otherwise run() opens and releases the recorder without sending
 * anything. The loop ends when interrupt() clears the flag or the channel's speaker turns off, and
 * the recorder is stopped and released either way.
 */
package sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.bridarex.simtutk.util.WebrtcUtil;
import com.tutk.IOTC.AVAPIs;

import app.camera.CameraChannel;
import app.camera.PacketHeaders;
import app.camera.stream.StreamClient;

/**
 * 对讲：采集手机麦克风，按设备正在播放的声音做回声消除，编码为 G.711 A-law 发往设备。
 */
public class SoundToDeviceThread extends Thread {

    public final CameraChannel channel;
    public final StreamClient client;
    public volatile boolean running;

    public SoundToDeviceThread(CameraChannel channel, StreamClient client) {
        super("ThreadSoundToDevice");
        this.channel = channel;
        this.client = client;
    }

    public void begin() {
        running = true;
    }

    @Override
    public void interrupt() {
        super.interrupt();
        running = false;
    }

    @Override
    public void run() {
        int sampleRate = channel.getSampleRate();
        // 20 ms of 16-bit mono PCM per frame: 640 bytes at 16 kHz.
        int frameBytes = sampleRate / 50 * 2;
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, frameBytes * 4));
            recorder.startRecording();
        } catch (RuntimeException e) {
            // If the constructor or startRecording throws, the recorder is freed here and the
            // thread ends before sending anything.
            if (recorder != null) {
                recorder.release();
            }
            return;
        }
        byte[] pcm = new byte[frameBytes];
        // frameNo is a byte, so the header's frame number counts up to 127 and then wraps to -128.
        byte frameNo = 0;
        try {
            while (running && channel.isSpeakerOn()) {
                int read = recorder.read(pcm, 0, frameBytes);
                // A zero or negative read (an error code) skips the frame and reads again for as
                // long as the loop holds.
                if (read <= 0) {
                    continue;
                }
                byte[] capture = pcm;
                // The decoded camera audio now playing is the echo to take out.
                byte[] render = channel.pollPendingAudio();
                if (render != null) {
                    byte[] out = new byte[frameBytes];
                    WebrtcUtil.EchoCancellation(pcm, render, out);
                    capture = out;
                }
                // read, not frameBytes, sets the encoded length: 640 bytes read give 320 A-law
                // bytes.
                byte[] alaw = encode(capture, read);
                // Talk header: version 1, frame number, codec 138 (G.711 A-law), one channel.
                byte[] header = PacketHeaders.buildPacketHeader((short) 1, frameNo++, (byte) 138, (byte) 1, alaw.length);
                AVAPIs.avSendAudioData(channel.getConnectionState(), alaw, alaw.length, header, header.length);
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
    }

    /** 16-bit little-endian PCM to G.711 A-law, one byte a sample. */
    private static byte[] encode(byte[] pcm, int length) {
        byte[] out = new byte[length / 2];
        for (int i = 0; i < out.length; i++) {
            // Two bytes, low byte first, form one 16-bit sample; the short cast restores its sign.
            int sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            int sign = sample >= 0 ? 0xD5 : 0x55;
            // Negative samples are folded by -sample - 1, so -32768 becomes 32767 and cannot
            // overflow.
            if (sample < 0) {
                sample = -sample - 1;
            }
            sample >>= 3;
            int segment = 0;
            // Example: sample 1000 shifts to 125, and the segment stops at 2 because 125 is above
            // 63 but not above 127; the low bits are (125 >> 2) & 15 = 15, the value is 0x2F, and
            // xor with 0xD5 gives 0xFA.
            while (segment < 8 && sample > (0x20 << segment) - 1) {
                segment++;
            }
            int value = segment >= 8 ? 0x7F
                    : (segment << 4) | ((segment < 2 ? sample >> 1 : sample >> segment) & 0x0F);
            out[i] = (byte) (value ^ sign);
        }
        return out;
    }
}
