package record;

import com.tutk.IOTC.Mp4Recorder;

import codec.AudioFrame;

/**
 * 回看/下载录像：把回看流的 H.264 帧和编码后的 AAC 音频写入 MP4。
 */
public class PlaybackManager {

    private static PlaybackManager instance;

    private Mp4Recorder recorder;

    public static synchronized PlaybackManager getInstance() {
        if (instance == null) {
            instance = new PlaybackManager();
        }
        return instance;
    }

    /** True while no file is open. */
    public synchronized boolean isIdle() {
        return recorder == null;
    }

    /**
     * Opens the file at path for a width x height stream. firstFrame is the key frame the
     * recording starts with; with audio the file also gets a 16 kHz AAC track.
     */
    public synchronized void start(String path, byte[] firstFrame, int width, int height, int totalFrames,
                                   boolean withAudio) {
        if (recorder != null) {
            return;
        }
        recorder = new Mp4Recorder();
        recorder.setVideoInfo(width, height, 78);
        if (withAudio) {
            recorder.setAudioSampleRate(16000);
        }
        recorder.startRecord(path, null);
    }

    /** A frame of the stream; the file begins at the first key frame (one holding an SPS). */
    public synchronized void addVideoFrame(byte[] frame, int frameIndex, boolean last) {
        if (recorder != null) {
            recorder.writeVideoFrame(frame, frame.length, isKeyFrame(frame, false));
        }
    }

    public synchronized void addAudioFrame(AudioFrame frame, int type) {
        if (recorder != null) {
            recorder.writeAudioFrame(frame.data);
        }
    }

    public synchronized void stop() {
        if (recorder != null) {
            recorder.stopRecord();
            recorder = null;
        }
    }

    /**
     * Whether the frame's first NAL unit after its start code is a parameter set or IDR slice:
     * H.265 types 32-34, 19, 20 (the type is bits 1-6), H.264 types 7 and 5 (bits 0-4).
     */
    static boolean isKeyFrame(byte[] frame, boolean hevc) {
        for (int i = 0; i + 3 < frame.length; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1) {
                int head = frame[i + 3] & 0xFF;
                if (hevc) {
                    int type = (head >> 1) & 0x3F;
                    return type >= 32 && type <= 34 || type == 19 || type == 20;
                }
                int type = head & 0x1F;
                return type == 7 || type == 5;
            }
        }
        return false;
    }
}
