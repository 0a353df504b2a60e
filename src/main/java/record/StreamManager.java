package record;

import android.media.MediaFormat;

import com.tutk.IOTC.Mp4Recorder;

import codec.AudioFrame;
import codec.VideoFormatHelper;

/**
 * 实时流录像：把直播的 H.265 帧和编码后的 AAC 音频写入 MP4。
 */
public class StreamManager {

    private static StreamManager instance;

    private Mp4Recorder recorder;

    public static synchronized StreamManager getInstance() {
        if (instance == null) {
            instance = new StreamManager();
        }
        return instance;
    }

    public synchronized boolean isStarted() {
        return recorder != null;
    }

    /**
     * Opens the file at path, sized from the shared video format. With audio, the file also gets
     * a 16 kHz AAC track and is written once both tracks are there.
     */
    public synchronized void start(String path, boolean withAudio) {
        if (recorder != null) {
            return;
        }
        recorder = new Mp4Recorder();
        recorder.setVideoInfo(VideoFormatHelper.format.getInteger(MediaFormat.KEY_WIDTH),
                VideoFormatHelper.format.getInteger(MediaFormat.KEY_HEIGHT), 80);
        if (withAudio) {
            recorder.setAudioSampleRate(16000);
        }
        recorder.startRecord(path, null);
    }

    /** A frame of the stream; the file begins at the first key frame (one holding a VPS). */
    public synchronized void addVideoFrame(byte[] frame, int frameIndex, boolean last) {
        if (recorder != null) {
            recorder.writeVideoFrame(frame, frame.length, PlaybackManager.isKeyFrame(frame, true));
        }
    }

    public synchronized void addAudioFrame(AudioFrame frame) {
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
}
