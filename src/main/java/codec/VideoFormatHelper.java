package codec;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

import app.camera.NalUnitParser;

/**
 * 视频/音频格式：解码、录制共用的视频格式，以及对讲录音编码的音频格式。
 */
public class VideoFormatHelper {

    /** AAC-LC, 16 kHz mono, the rate the camera's audio is decoded to. */
    public static final MediaFormat DEFAULT_FORMAT = createAudioFormat();

    /**
     * Shared video format of the stream, replaced whenever a new key frame has been parsed.
     */
    public static MediaFormat format = createFormat(1920, 1080, false);

    /**
     * H.264 when isH264, else H.265. The parameter sets NalUnitParser holds from the last parsed
     * key frame become the codec-specific data: SPS and PPS for H.264, VPS+SPS+PPS for H.265.
     */
    public static MediaFormat createFormat(int width, int height, boolean isH264) {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                isH264 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);
        if (isH264) {
            if (NalUnitParser.spsData != null && NalUnitParser.ppsData != null) {
                mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(NalUnitParser.spsData));
                mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(NalUnitParser.ppsData));
            }
        } else if (NalUnitParser.vpsData != null) {
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(NalUnitParser.vpsData));
        }
        return mediaFormat;
    }

    private static MediaFormat createAudioFormat() {
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1);
        audio.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
        audio.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        return audio;
    }
}
