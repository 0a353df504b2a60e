/*
 * Holds the state of one channel inside a P2P stream session: media and display flags, two
 * FrameBuffers for parsed audio and video frames, three synchronized byte-array lists, and
 * references to the threads and decoder that drive the channel. Incoming frames go through
 * queueVideoFrame and queueAudioFrame, which wrap them in FrameHeader and drop them unless
 * sendingEnabled or backgroundMode is set. prepareStart raises backgroundMode and start4 lowers
 * it, cleaning the SDK buffers on a new thread and resetting the local count and frame buffers.
 * Adding, polling and the start4 reset synchronize on the channel object itself.
 */
package app.camera;

import android.view.TextureView;

import com.tutk.IOTC.AVAPIs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.camera.stream.AudioRecvThread;
import app.camera.stream.DownloadEventThread;
import app.camera.stream.DownloadListener;
import app.camera.stream.IoCtrlRecvThread;
import app.camera.stream.SendIOCtrlThread;
import app.camera.stream.StartDeviceThread;
import app.camera.stream.StreamClient;
import app.camera.stream.VideoRecvThread;
import audio.AudioPlayer;
import com.DalleNex.decoder.util.MediaCodecDecoder;
import logging.Logger;
import sound.SoundToDeviceThread;
import sound.SoundToPhoneThread;

/**
 * P2P 会话内单路通道状态。
 */
public class CameraChannel {
    /**
     * Owning session, fixed at construction and returned by getSession.
     */
    public final StreamClient session;
    /**
     * Volatile, so a thread passing the id to SDK calls, as cleanChannelBuffers does, sees a value
     * written by another thread.
     */
    public volatile int channelId;
    /**
     * Starts at -1 in the constructor until setConnectionState stores a code.
     */
    public volatile int connectionState;
    public TextureView surface;
    public String deviceName;
    public int streamType;
    public int videoWidth;
    public int videoHeight;
    /**
     * Incremented once per accepted video frame in queueVideoFrame and set back to zero by start4.
     */
    public int receivedCount;
    public long lastFrameTime;
    public boolean muted;
    public boolean paused;
    public boolean connected;
    public boolean ptzEnabled;
    public boolean sendingEnabled;
    public boolean recordingEnabled;
    /**
     * Read in queueAudioFrame as one of the three flags that must all be true before extra audio
     * bytes go to talkBuffer.
     */
    public boolean keyFrameSeen;
    public boolean audioEnabled;
    /**
     * Raised by prepareStart and lowered by start4; while true, both queue methods accept frames
     * even when sendingEnabled is false.
     */
    public boolean backgroundMode;
    public DownloadListener recordCallback;
    public final FrameBuffer videoBuffer;
    public final FrameBuffer audioBuffer;
    /**
     * Capped by addPendingVideo and addPendingAudio, which clear a list once it holds more than 10
     * entries.
     */
    public final List<byte[]> pendingVideo;
    public final List<byte[]> pendingAudio;
    /**
     * Fed only by queueAudioFrame with each frame's extra bytes; emptied by clearTalkBuffer and
     * release.
     */
    public final List<byte[]> talkBuffer;
    public boolean fullscreen;
    public int sampleRateDefault;
    /**
     * Volatile, so a queue assigned to this public field from one thread is seen by threads that
     * later read it.
     */
    public volatile FrameQueue frameQueue;
    public int previewWidth;
    public boolean speakerOn;
    public boolean hardwareDecode;
    public boolean mirrored;
    /**
     * Written by setBackgroundMode and returned by isBackgroundMode; also gates talkBuffer writes
     * in queueAudioFrame.
     */
    public boolean audioOutputEnabled;
    /**
     * 驱动当前通道的各个线程与组件的运行时引用。
     */
    public StartDeviceThread startDeviceThread;
    public VideoRecvThread videoRecvThread;
    public AudioRecvThread audioRecvThread;
    public MediaCodecDecoder videoDecoder;
    public AudioPlayer audioPlayer;
    public SendIOCtrlThread sendIoCtrlThread;
    public IoCtrlRecvThread ioCtrlRecvThread;
    public DownloadEventThread downloadEventThread;
    public SoundToPhoneThread soundToPhoneThread;
    public SoundToDeviceThread soundToDeviceThread;

    /**
     * 创建通道级状态容器，为通道准备独立的缓冲区和帧队列。
     */
    public CameraChannel(StreamClient session, int channelId) {
        // -1 marks that no connection state code has been stored yet.
        this.connectionState = -1;
        this.videoBuffer = new FrameBuffer();
        this.audioBuffer = new FrameBuffer();
        // Wrapping each list makes single add, remove and clear calls thread-safe; the
        // size-then-clear and empty-then-remove sequences also hold the channel's monitor.
        this.pendingVideo = Collections.synchronizedList(new ArrayList<>());
        this.pendingAudio = Collections.synchronizedList(new ArrayList<>());
        this.talkBuffer = Collections.synchronizedList(new ArrayList<>());
        this.fullscreen = false;
        // Defaults of 16000 sample rate, 1280 preview width and 1920 by 1080 video stay until the
        // setters change them.
        this.sampleRateDefault = 16000;
        this.previewWidth = 1280;
        this.videoWidth = 1920;
        this.videoHeight = 1080;
        this.session = session;
        this.channelId = channelId;
        this.frameQueue = new FrameQueue();
    }

    /**
     * 判断当前通道是否处于静音状态。
     */
    public boolean isMuted() {
        return this.muted;
    }

    public boolean isPtzEnabled() {
        return this.ptzEnabled;
    }

    public boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    public boolean isFullscreen() {
        return this.fullscreen;
    }

    public boolean isSpeakerOn() {
        return this.speakerOn;
    }

    public boolean isHardwareDecode() {
        return this.hardwareDecode;
    }

    /**
     * Returns audioOutputEnabled, the flag setBackgroundMode writes, not the backgroundMode field
     * that prepareStart and start4 manage.
     */
    public boolean isBackgroundMode() {
        return this.audioOutputEnabled;
    }

    /**
     * 更新连接状态码。
     */
    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public synchronized void addPendingVideo(byte[] data) {
        // The list is emptied when it already holds 11 entries, so it never exceeds 11; for
        // example the twelfth add clears the eleven queued arrays and leaves just the new one.
        if (this.pendingVideo.size() > 10) {
            this.pendingVideo.clear();
        }
        this.pendingVideo.add(data);
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public void setSendingEnabled(boolean sendingEnabled) {
        this.sendingEnabled = sendingEnabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setPtzEnabled(boolean ptzEnabled) {
        this.ptzEnabled = ptzEnabled;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public void setRecordCallback(DownloadListener recordCallback) {
        this.recordCallback = recordCallback;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public synchronized void addPendingAudio(byte[] data) {
        // Same cap as pendingVideo: once 11 arrays are queued the next add discards them all and
        // keeps only the new one.
        if (this.pendingAudio.size() > 10) {
            this.pendingAudio.clear();
        }
        this.pendingAudio.add(data);
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setDeviceName(String deviceName) {
        // Null is stored as an empty string, so getDeviceName returns "" both before and after a
        // null is set.
        this.deviceName = deviceName == null ? "" : deviceName;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setLastFrameTime(long lastFrameTime) {
        this.lastFrameTime = lastFrameTime;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRateDefault = sampleRate;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * 把音频帧写入音频缓冲区；音频、关键帧与输出标记均开启时，第二段数据另存入 talkBuffer。
     *
     * @param frameHeaderData 帧头数据
     * @param extraHeader 帧附带的数据
     */
    public synchronized void queueAudioFrame(byte[] frameHeaderData, byte[] extraHeader) {
        // Frames are dropped unless sending is on or the channel is between prepareStart and
        // start4.
        if (!this.sendingEnabled && !this.backgroundMode) {
            return;
        }
        // The extra bytes are appended before the header is parsed, so a header array shorter than
        // 24 bytes throws from FrameHeader after talkBuffer already holds the extra bytes and
        // before audioBuffer gets anything.
        if (this.audioEnabled && this.keyFrameSeen && this.audioOutputEnabled) {
            this.talkBuffer.add(extraHeader);
        }
        FrameHeader header = new FrameHeader(frameHeaderData, extraHeader);
        this.audioBuffer.add(header);
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    /**
     * 把视频帧写入视频缓冲区并累加接收计数。
     *
     * @param payload 帧头数据
     * @param extraHeader 帧附带的数据
     */
    public synchronized void queueVideoFrame(byte[] payload, byte[] extraHeader) {
        if (!this.sendingEnabled && !this.backgroundMode) {
            return;
        }
        FrameHeader header = new FrameHeader(payload, extraHeader);
        this.videoBuffer.add(header);
        // Counted only after the frame reaches videoBuffer; dropped frames leave the count
        // unchanged.
        this.receivedCount++;
    }

    public void setHardwareDecode(boolean hardwareDecode) {
        this.hardwareDecode = hardwareDecode;
    }

    public final void cleanChannelBuffers() {
        // 清空该通道在 SDK 中的音视频及本地缓冲，并记录各自的返回值。
        int cleanBuf = AVAPIs.avClientCleanBuf(this.channelId);
        Logger.log("IOTCamera", "AVChannel CleanBuf...retCleanBuf=" + cleanBuf);
        int cleanVideo = AVAPIs.avClientCleanVideoBuf(this.channelId);
        Logger.log("IOTCamera", "AVChannel CleanVideoBuf...retCleanVideoBuf=" + cleanVideo);
        int cleanAudio = AVAPIs.avClientCleanAudioBuf(this.channelId);
        Logger.log("IOTCamera", "AVChannel CleanAudioBuf...retCleanAudioBuf=" + cleanAudio);
        // No return code is checked, so all five clean calls run in order even if an earlier one
        // reports an error.
        int cleanLocal = AVAPIs.avClientCleanLocalBuf(this.channelId);
        Logger.log("IOTCamera", "AVChannel CleanLocalBuf...retCleanLocalBuf=" + cleanLocal);
        int cleanLocalVideo = AVAPIs.avClientCleanLocalVideoBuf(this.channelId);
        Logger.log("IOTCamera", "AVChannel CleanLocalVideoBuf...retCleanLocalVideoBuf=" + cleanLocalVideo);
    }

    public void setSurface(TextureView surface) {
        this.surface = surface;
    }

    public void clearPendingVideo() {
        this.pendingVideo.clear();
    }

    public void setBackgroundMode(boolean enabled) {
        // Writes audioOutputEnabled; backgroundMode itself changes only through prepareStart and
        // start4.
        this.audioOutputEnabled = enabled;
    }

    public void clearPendingAudio() {
        this.pendingAudio.clear();
    }

    public void prepareStart() {
        // Lets both queue methods accept frames before sendingEnabled is set, until start4 runs.
        this.backgroundMode = true;
    }

    public void clearTalkBuffer() {
        this.talkBuffer.clear();
    }

    /**
     * 释放通道持有的解码器与待处理数据。
     */
    public void release() {
        if (this.videoDecoder != null) {
            // Stopped and then nulled, so a second release call skips the decoder and only clears
            // the lists again.
            this.videoDecoder.stop();
            this.videoDecoder = null;
        }
        clearPendingVideo();
        clearPendingAudio();
        clearTalkBuffer();
    }

    /**
     * 清除 backgroundMode 标记，在后台线程清理 SDK 缓冲，并清空本地计数与帧缓冲。
     */
    public synchronized void start4() {
        // 清理所有缓冲区
        if (this.backgroundMode) {
            // Cleared first under the lock, so a repeated start4 call does nothing until
            // prepareStart sets the flag again.
            this.backgroundMode = false;
            // The five native clean calls run on a new thread, so start4 returns without waiting
            // for them while the local reset below runs under the lock.
            new Thread(() -> {
                this.cleanChannelBuffers();
            }).start();
            // Resetting the count and both frame buffers discards frames accepted while
            // backgroundMode was true.
            this.receivedCount = 0;
            this.videoBuffer.clear();
            this.audioBuffer.clear();
        }
    }

    public synchronized FrameBuffer getAudioBuffer() {
        return this.audioBuffer;
    }

    public int getConnectionState() {
        return this.connectionState;
    }

    public StreamClient getSession() {
        return this.session;
    }

    public byte[] pollPendingVideo() {
        // Uses the same monitor as addPendingVideo, so the empty check and removal of the oldest
        // array cannot interleave with a clear; returns null when nothing is queued.
        synchronized (this) {
            if (!this.pendingVideo.isEmpty()) {
                return this.pendingVideo.remove(0);
            }
            return null;
        }
    }

    public int getChannelId() {
        return this.channelId;
    }

    /**
     * 返回当前通道流类型。
     */
    public int getStreamType() {
        return this.streamType;
    }

    public int getPreviewWidth() {
        return this.previewWidth;
    }

    public DownloadListener getRecordCallback() {
        return this.recordCallback;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public byte[] pollPendingAudio() {
        // Same pattern as pollPendingVideo: removes and returns the oldest audio array, or null
        // when the list is empty.
        synchronized (this) {
            if (!this.pendingAudio.isEmpty()) {
                return this.pendingAudio.remove(0);
            }
            return null;
        }
    }

    public int getReceivedCount() {
        return this.receivedCount;
    }

    public List<byte[]> getTalkBuffer() {
        return this.talkBuffer;
    }

    public String getDeviceName() {
        // The field is null until setDeviceName runs, and this maps that case to an empty string.
        return this.deviceName == null ? "" : this.deviceName;
    }

    public int getSampleRate() {
        return this.sampleRateDefault;
    }

    public TextureView getSurface() {
        return this.surface;
    }

    /**
     * The lock covers only returning the reference; callers then use the buffer outside the
     * channel's monitor.
     */
    public synchronized FrameBuffer getVideoBuffer() {
        return this.videoBuffer;
    }

    public boolean isRecordingEnabled() {
        return this.recordingEnabled;
    }

    public boolean isSendingEnabled() {
        return this.sendingEnabled;
    }
}
