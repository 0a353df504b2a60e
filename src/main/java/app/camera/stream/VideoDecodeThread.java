/*
 * Drains the channel's video frame queue on its own thread, decodes frames onto the monitor's
 * surface with a MediaCodecDecoder, and passes frames to the stream or playback recorders. run
 * waits for the surface and drops non-key frames while the channel is muted. On each key frame it
 * makes sure a decoder exists; if none can start, it reports false through resultCallback and
 * stops. dispatchFrame routes frames with codec id 80 to StreamManager and all others to
 * PlaybackManager. The decoder is rebuilt when the shared VideoFormatHelper.format width differs
 * from this thread's width, and it is released once the monitor stops running.
 */
package app.camera.stream;

import android.media.MediaFormat;

import com.DalleNex.decoder.util.MediaCodecDecoder;
import com.bridarex.simtutk.widget.SVideoMonitor;

import java.util.function.Function;

import app.camera.CameraChannel;
import app.camera.FrameHeader;
import app.camera.NalUnitParser;
import codec.VideoFormatHelper;
import logging.Logger;
import record.PlaybackManager;
import record.StreamManager;

public class VideoDecodeThread extends Thread {

    public final SVideoMonitor monitor;
    public final CameraChannel avChannel;
    /**
     * When true, run decodes only frames whose frame size field is 1 and skips all others.
     */
    public boolean playbackOnly;
    public Function<Boolean, Object> resultCallback;
    public MediaCodecDecoder decoder;

    public int width;
    public int height;

    public VideoDecodeThread(SVideoMonitor monitor, int width, int height, boolean playbackOnly, Function<Boolean, Object> resultCallback) {
        super(String.format("Thread%s", "DecodeVideo"));

        decoder = null;
        // These defaults are overwritten a few lines below by the constructor arguments.
        this.width = 1920;
        this.height = 1080;

        this.monitor = monitor;
        this.avChannel = monitor.getAVChannel();
        this.width = width;
        this.height = height;
        this.playbackOnly = playbackOnly;
        this.resultCallback = resultCallback;
    }

    public final void dispatchFrame(FrameHeader frameHeader, int videoWidth, int videoHeight, boolean fivePh) {
        // Sizes outside 1..4000 fall back to this thread's width and height. run always passes 0,
        // so 0x0 becomes the configured size.
        if (videoWidth <= 0 || videoHeight <= 0 || videoWidth > 4000 || videoHeight > 4000) {
            videoWidth = width;
            videoHeight = height;
        }

        String ivsId = avChannel.getDeviceName();
        if (frameHeader != null) {
            boolean isH265 = frameHeader.getCodecId() == 80;
            // The channel's stream type is updated from every frame, not only from key frames.
            avChannel.setStreamType(frameHeader.getCodecId());
            if (frameHeader.isKeyFrame()) {
                Logger.info("IOTCamera", "录屏尺寸 videoWidth = " + VideoFormatHelper.format.getInteger(MediaFormat.KEY_WIDTH) + " videoHeight=" + VideoFormatHelper.format.getInteger(MediaFormat.KEY_HEIGHT));
            }
            if (isH265) {
                if (frameHeader.isKeyFrame()) {
                    // Each H.265 key frame calls start before its frame is added; other H.265
                    // frames are added directly.
                    StreamManager.getInstance().start(ivsId, avChannel.isBackgroundMode());
                }
                StreamManager.getInstance().addVideoFrame(frameHeader.getExtraData(), frameHeader.getWidth(), fivePh);
            } else {

                if (!PlaybackManager.getInstance().isIdle()) {
                    PlaybackManager.getInstance().addVideoFrame(frameHeader.getExtraData(), frameHeader.getWidth(), fivePh);
                } else {
                    // While PlaybackManager is idle, only a key frame reaches it, opening the
                    // file first. Other frames are dropped here.
                    if (frameHeader.isKeyFrame()) {
                        PlaybackManager.getInstance().start(ivsId, frameHeader.getExtraData(), videoWidth, videoHeight, avChannel.getSampleRate(), avChannel.isBackgroundMode());
                        PlaybackManager.getInstance().addVideoFrame(frameHeader.getExtraData(), frameHeader.getWidth(), fivePh);
                    }
                }
            }
        }
    }

    public final boolean ensureDecoder(byte[] extraData) {
        // A width mismatch releases the decoder, so the null check below creates a new one on this
        // key frame.
        if (VideoFormatHelper.format.getInteger(MediaFormat.KEY_WIDTH) != width) {
            releaseDecoder();
        }
        // When extractVps returns true, the shared format is rebuilt from this thread's width and
        // height before any new decoder starts.
        if (NalUnitParser.extractVps(extraData))
            VideoFormatHelper.format = VideoFormatHelper.createFormat(width, height, false);

        // With a decoder already present this returns true with no other work. Otherwise it
        // returns decoder.start's result, while the log reports isRunning.
        if (decoder == null) {
            decoder = new MediaCodecDecoder();
            // The monitor's rotation is written into the shared format itself, so it stays set
            // there for later users of that format.
            VideoFormatHelper.format.setInteger(MediaFormat.KEY_ROTATION, monitor.getVideoRotation());
            boolean success = decoder.start(VideoFormatHelper.format, monitor.getVideoSurface(), false);
            Logger.info("IOTCamera", "初始化解码器:" + (decoder.isRunning() ? "成功" : "失败"));
            return success;
        } else
            return true;
    }

    public final void releaseDecoder() {
        if (decoder != null) {
            decoder.stop();
            decoder = null;
        }

        // NalUnitParser is reset even when no decoder existed.
        NalUnitParser.reset();
        Logger.info("IOTCamera", "释放解码器...");
    }

    /**
     * A new size takes effect on the next key frame, when ensureDecoder compares the width with
     * the format.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // Releases the shared MediaCodecDecoder instance. The decoder field itself is released by
        // releaseDecoder at the end of run.
        MediaCodecDecoder.getInstance().stop();
    }

    @Override
    public void run() {
        super.run();
        Logger.debug("IOTCamera", String.format("[%s] Start...avChannel[%s]\n", "ThreadDecodeVideo", avChannel));

        int decodeCount = 0;
        int frameCompleteCount = 0;

        long decodeBps = 0;
        // Frames queued before this thread started are discarded.
        if (avChannel != null)
            avChannel.getVideoBuffer().clear();
        while (monitor != null && monitor.isRunning()) {
            if (avChannel == null) {
                Logger.info("IOTCamera", "avChannel == null");
                break;
            }

            // surface未创建时需要[跟忙等待]
            if (!monitor.isSurfaceReady()) {
                // Checks every 20 ms; an interrupt here is only printed and the loop goes on while
                // the monitor runs.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            FrameHeader frameHeader = avChannel.getVideoBuffer().poll();
            if (frameHeader == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            byte[] videoBuffer = frameHeader.getExtraData();

            // While muted, P frames are dropped before counting or decoding, with a 10 ms pause;
            // key frames still pass.
            if (avChannel.isMuted() && !frameHeader.isKeyFrame()) {
                Logger.debug("IOTCamera", "decode video ----------- drop P Frame");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // 如果播放回看 丢弃实时流
            if (playbackOnly && frameHeader.getFrameSize() != 1) {
                continue;
            }

            // On each key frame, VideoFPS logs half the frames decoded since the last key frame
            // and VideoBPS logs bytes divided by 1000. For example, 50 frames totalling 200000
            // bytes log 25 and 200.
            if (frameHeader.isKeyFrame()) {
                Logger.verbose("IOTCamera", "IsPlayback=" + frameHeader.getFrameSize() + " OnlineNum=" + frameHeader.getFrameRate() + " ReceiveFPS=" + frameHeader.getWidth() + " VideoFPS="
                        + decodeCount / 2 + " VideoBPS=" + decodeBps / 1000 + " FrameCount=" + avChannel.getReceivedCount()
                        + " FrameComplete=" + frameCompleteCount);
                decodeCount = 0;
                decodeBps = 0;
            }
            CameraCommands.sendFrameInfo(avChannel, monitor.getCamera(), frameHeader.getFrameRate(),
                    frameHeader.isKeyFrame(),
                    frameHeader.getFrameSize() == 1,
                    frameHeader.getChannels() == 1, frameHeader.getSampleBits(), frameHeader.getFrameData()
            );

            // Only key frames can create a decoder, so frames before the first key frame reach no
            // decoder.
            if (frameHeader.isKeyFrame()) {
                if (!ensureDecoder(videoBuffer)) {
                    resultCallback.apply(false);
                    break;
                }
            }

            // With audio enabled, every frame is dispatched with fivePh false and keyFrameSeen is
            // set. Otherwise frames are dispatched with fivePh true only while StreamManager has
            // already started.
            if (avChannel.isAudioEnabled()) {
                avChannel.keyFrameSeen = true;
                dispatchFrame(frameHeader, 0, 0, false);
            } else if (StreamManager.getInstance().isStarted()) {
                dispatchFrame(frameHeader, 0, 0, true);
            }

            // 解码
            if (decoder != null) {
                decoder.decodeFrame(videoBuffer);
            }

            // frameCompleteCount only grows, while decodeCount and decodeBps are reset on each key
            // frame.
            frameCompleteCount++;
            decodeBps += videoBuffer.length;
            decodeCount++;
        }

        // Runs on every exit from the loop, including the break after a failed decoder start.
        releaseDecoder();
        if (avChannel != null)
            avChannel.keyFrameSeen = false;
        Logger.debug("IOTCamera", String.format("[%s] Exit...avChannel[%s]\n", "ThreadDecodeVideo", avChannel));
    }
}
