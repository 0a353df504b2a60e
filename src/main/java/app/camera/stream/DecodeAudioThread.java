/*
 * Decodes audio frames queued on the monitor's CameraChannel and, depending on channel flags,
 * plays them on the shared AudioTrackHolder and keeps a copy as pending audio. An inner thread
 * turns the channel's talk buffer into codec frames for streaming or playback recording. The outer
 * loop runs while the monitor reports running, and the inner AudioPlayThread is started or
 * interrupted after each decoded frame according to the audio, key-frame and background flags. run
 * empties the channel's audio buffer before decoding and its pending audio afterwards.
 */
package app.camera.stream;

import audio.AudioTrackHolder;

import app.camera.CameraChannel;
import app.camera.FrameBuffer;
import app.camera.FrameHeader;

import codec.AudioCodec;
import codec.AudioFrame;
import codec.VideoFormatHelper;

import com.bridarex.simtutk.widget.SVideoMonitor;

import decoder.AudioDecoder;

import record.PlaybackManager;
import record.StreamManager;

import logging.Logger;

/**
 * 音频解码线程
 */
public class DecodeAudioThread extends Thread {
    public final SVideoMonitor monitor;
    public final CameraChannel avChannel;
    public AudioPlayThread playThread;

    public DecodeAudioThread(SVideoMonitor monitor) {
        super("ThreadDecodeAudio");
        this.monitor = monitor;
        this.avChannel = monitor.getAVChannel();
    }

    public static CameraChannel getAvChannel(DecodeAudioThread thread) {
        return thread.avChannel;
    }

    public static SVideoMonitor getMonitor(DecodeAudioThread thread) {
        return thread.monitor;
    }

    public final void decodeLoop() {
        byte[] audioBuffer;
        int size;
        while (monitor != null && monitor.isRunning()) {
            if (avChannel == null) {
                Logger.debug("IOTCamera", "avChannel == null");
                return;
            }
            // start is called on every pass, including passes that find no frame, with the
            // channel's current sample rate.
            AudioTrackHolder.getInstance().start(avChannel.getSampleRate());
            FrameBuffer audioFrameBuffer = avChannel.getAudioBuffer();
            FrameHeader headerData = audioFrameBuffer.poll();
            if (null == headerData) {
                try {
                    // 0x28 gives a 40 ms back-off when no frame is queued; an interrupt here is
                    // only printed, and the loop then checks the monitor again.
                    Thread.sleep(0x28);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // After one frame is taken, a backlog of more than 10 frames is discarded so
                // output does not fall further behind. For example, with 11 frames still queued,
                // all 11 are dropped and the next poll waits for new data.
                if (audioFrameBuffer.size() > 0xa) {
                    audioFrameBuffer.clear();
                }
                byte[] extraData = headerData.getExtraData();
                // Both buffers are twice the encoded length; size, the decoder's result, limits
                // how many bytes are written to the audio track.
                byte[] pcmData = new byte[extraData.length * 2];
                audioBuffer = new byte[extraData.length * 2];

                size = AudioDecoder.decode(extraData, 0, extraData.length, pcmData);
                // The play thread runs only while audio is enabled, a key frame has been seen and
                // background mode is set. If any of these is false, an existing play thread is
                // interrupted; a new one is created only when the field is null.
                if (!avChannel.isAudioEnabled() || !avChannel.keyFrameSeen || !avChannel.isBackgroundMode()) {
                    if (playThread != null) {
                        playThread.interrupt();
                    }
                } else if (playThread == null) {
                    playThread = new AudioPlayThread();
                    playThread.start();
                }
                // audioBuffer is a full copy of pcmData, including any bytes past size, and goes
                // to the channel's pending audio whether or not it was played.
                System.arraycopy(pcmData, 0, audioBuffer, 0, pcmData.length);
                try {
                    // Local playback happens only with the PTZ flag set and fullscreen off; write
                    // exceptions are swallowed so one bad frame does not end the loop.
                    if (avChannel.isPtzEnabled() && !avChannel.isFullscreen()) {
                        AudioTrackHolder.getInstance().write(pcmData, 0, size);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                avChannel.addPendingAudio(audioBuffer);
            }
        }
    }

    @Override
    public void interrupt() {
        // Besides the usual interrupt, this empties the talk buffer, interrupts and drops the play
        // thread, and stops the shared audio track.
        super.interrupt();
        if (avChannel != null) {
            avChannel.clearTalkBuffer();
        }
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
        AudioTrackHolder.getInstance().stop();
    }

    @Override
    public void run() {
        super.run();
        Logger.info("IOTCamera", String.format("[%s] Start\n", "ThreadDecodeAudio"));
        if (avChannel != null) {
            // Frames queued before this thread started are dropped, so decoding begins with new
            // data.
            avChannel.getAudioBuffer().clear();
        }
        decodeLoop();
        if (avChannel != null) {
            avChannel.clearPendingAudio();
        }
        Logger.info("IOTCamera", String.format("[%s] Exit\n", "ThreadDecodeAudio"));
    }

    public class AudioPlayThread extends Thread {
        public AudioPlayThread() {
        }

        /**
         * 将数据送给AudioCodec进行处理
         */
        public final void playAudioData(byte[] pcmDataArray) {
            // The codec format is reset to the default on every call, before the streaming check.
            AudioCodec.getInstance().setFormat(VideoFormatHelper.DEFAULT_FORMAT);
            // The data is dropped unless StreamManager reports streaming or PlaybackManager is
            // recording.
            if (StreamManager.getInstance().isStarted() || !PlaybackManager.getInstance().isIdle()) {
                AudioCodec.getInstance().process(pcmDataArray, this::sendAudioFrame);
            }
        }

        /**
         * 发送音频帧
         */
        public final void sendAudioFrame(AudioFrame audioFrame) {
            // A stream type of 80 routes frames to StreamManager; any other type goes to
            // PlaybackManager with the fixed second argument 28.
            if (getAvChannel(DecodeAudioThread.this).getStreamType() == 80) {
                StreamManager.getInstance().addAudioFrame(audioFrame);
            } else {
                PlaybackManager.getInstance().addAudioFrame(audioFrame, 28);
            }
        }

        @Override
        public void run() {
            super.run();
            // Loops without sleeping while the talk buffer is empty and stops when the monitor
            // stops running. Each entry is removed from the head, decoded into a buffer twice its
            // length and passed to playAudioData.
            while (getMonitor(DecodeAudioThread.this) != null && getMonitor(DecodeAudioThread.this).isRunning() && getAvChannel(DecodeAudioThread.this) != null) {
                if (!getAvChannel(DecodeAudioThread.this).getTalkBuffer().isEmpty()) {
                    byte[] talkData = getAvChannel(DecodeAudioThread.this).getTalkBuffer().remove(0);
                    byte[] pcmDataArray = new byte[talkData.length * 2];
                    AudioDecoder.decode(talkData, 0, talkData.length, pcmDataArray);
                    playAudioData(pcmDataArray);
                }
            }
            if (getAvChannel(DecodeAudioThread.this) != null) {
                getAvChannel(DecodeAudioThread.this).clearTalkBuffer();
            }
        }
    }
}
