// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;
import com.tutk.utils.TK_Listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the TUTK IOTC SDK's Camera (native, served by no registry): one camera reached
 * over IOTCAPIs/AVAPIs, here a StandInDevice of this process. It runs the SDK's threads: connect
 * (session states 1 connecting, 2 connected, 3 offline, 4 unknown device, 8 failed), the session
 * check (DevStatusThread), per channel the AV start (channel states 2 started, 5 wrong password,
 * 6 timeout, 8 failed), the IO-control sender (IOCtrlQueue) and receiver, video and audio
 * receivers. Each video frame goes to the IOTC, video-data and frame-info listeners, to an
 * attached VideoMonitor and to a recording (Mp4Recorder, video only); audio (G.711 A-law) is
 * played through BufferedAudioTrack. The licence check of TK_initIOTCWithLicenseKey always
 * refuses: no licence can be checked here.
 */
public class Camera {
    public static final int DEFAULT_AV_CHANNEL = 0;
    /** The SDK's answer to a licence key it cannot accept. */
    static final int LICENSE_REFUSED = -1;

    private final Object channelLock = new Object();
    private final List<InterfaceCtrl.IRegisterIOTCListener> iotcListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleIRegisterIOTCListener> simpleListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleIRegisterRDTListener> rdtListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.SimpleIRegisterVideoDataListener> videoDataListeners = new CopyOnWriteArrayList<>();
    private final List<IRegisterFrameInfoListener> frameInfoListeners = new CopyOnWriteArrayList<>();
    private final List<AVChannel> channels = new CopyOnWriteArrayList<>();
    private final IOCtrlQueue ioCtrlQueue = new IOCtrlQueue();
    private final java.util.Map<Integer, IHardSnapshot> snapshots = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile int sid = -1;
    private volatile int pendingSid = -1;
    private volatile int sessionMode = -1;
    private volatile int sessionState;
    private volatile int connectSerial;
    private String uid;
    private String account;
    private String password;
    private DevStatusThread statusThread;
    private Thread sendThread;
    private InterfaceCtrl.SimpleCameraListener cameraListener;
    private Mp4Recorder recorder;
    private int recordingChannel = -1;

    // ---- SDK set-up ----

    /** Reports failure: the stand-in cannot check a licence, so it accepts none. */
    public static void TK_initIOTCWithLicenseKey(Context context, String initKey, String licenseKey, TK_Listener listener) {
        if (listener == null) return;
        listener.doInBackground();
        listener.failure(LICENSE_REFUSED);
    }

    public static void TK_unInitIOTC() {
        // Nothing was initialised, since the licence is refused.
    }

    // ---- listeners ----

    public void TK_registerIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
        if (listener != null && !simpleListeners.contains(listener)) simpleListeners.add(listener);
    }

    public void TK_unregisterIOTCListener(InterfaceCtrl.SimpleIRegisterIOTCListener listener) {
        simpleListeners.remove(listener);
    }

    public void registerIOTCListener(IRegisterIOTCListener listener) {
        if (listener != null && !iotcListeners.contains(listener)) iotcListeners.add(listener);
    }

    public void unregisterIOTCListener(IRegisterIOTCListener listener) {
        iotcListeners.remove(listener);
    }

    public void TK_registerVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener listener) {
        if (listener != null && !videoDataListeners.contains(listener)) videoDataListeners.add(listener);
    }

    public void TK_unregisterVideoDataListeners(InterfaceCtrl.SimpleIRegisterVideoDataListener listener) {
        videoDataListeners.remove(listener);
    }

    public void TK_registerFrameInfoListener(InterfaceCtrl.SimpleIRegisterFrameInfoListener listener) {
        registerFrameInfoListener(listener);
    }

    public void registerFrameInfoListener(IRegisterFrameInfoListener listener) {
        if (listener != null && !frameInfoListeners.contains(listener)) frameInfoListeners.add(listener);
    }

    public void TK_unRegisterFrameInfoListener() {
        frameInfoListeners.clear();
    }

    /** Audio reaches listeners through the video-data listeners, which stay registered. */
    public void TK_unregisterAudioListener() {
    }

    public void TK_setCameraListener(InterfaceCtrl.SimpleCameraListener listener) {
        cameraListener = listener;
    }

    /** No caller sets a decode listener, so there is none. */
    public OnDecodeListener getDecodeListener() {
        return null;
    }

    /** The view that saves snapshots of this channel. */
    public void bindSnapshot(IHardSnapshot snapshot, int channel) {
        if (snapshot == null) snapshots.remove(channel);
        else snapshots.put(channel, snapshot);
    }

    // Members the SDK's own helpers (DevStatusThread, RdtController) use.

    Object D() {
        return channelLock;
    }

    int s() {
        return sid;
    }

    /** Session mode seen by the session check. */
    void e(int mode) {
        sessionMode = mode;
    }

    /** The session check failed with this result: the session is lost. */
    void d(int result) {
        LogUtils.E("IOTCamera", "session lost, result = " + result);
        sessionState = result == -13 || result == -23 ? 6 : 8;
    }

    List<InterfaceCtrl.IRegisterIOTCListener> F() {
        return iotcListeners;
    }

    List<InterfaceCtrl.SimpleIRegisterIOTCListener> v() {
        return simpleListeners;
    }

    List<InterfaceCtrl.SimpleIRegisterRDTListener> w() {
        return rdtListeners;
    }

    public int getSessionMode() {
        return sessionMode;
    }

    public List<AVChannel> getmAVChannels() {
        return channels;
    }

    private void each(java.util.function.Consumer<InterfaceCtrl.IRegisterIOTCListener> call) {
        for (InterfaceCtrl.IRegisterIOTCListener l : iotcListeners) call.accept(l);
        for (InterfaceCtrl.SimpleIRegisterIOTCListener l : simpleListeners) call.accept(l);
    }

    private void session(int state) {
        sessionState = state;
        each(l -> l.receiveSessionInfo(this, state));
    }

    // ---- session ----

    public void TK_connect(String uid, String account, String password) {
        this.uid = uid;
        this.account = account;
        this.password = password;
        if (sid >= 0 || sessionState == 1) return;
        final int serial = ++connectSerial;
        session(1);
        new Thread(() -> {
            int newSid = IOTCAPIs.IOTC_Get_SessionID();
            pendingSid = newSid;
            int result = IOTCAPIs.IOTC_Connect_ByUID_Parallel(uid, newSid);
            pendingSid = -1;
            if (serial != connectSerial) {
                IOTCAPIs.IOTC_Session_Close(newSid);
                return;
            }
            if (result < 0) {
                IOTCAPIs.IOTC_Session_Close(newSid);
                each(l -> l.debugSessionInfo(this, result));
                session(result == -90 ? 3 : result == -19 ? 4 : 8);
                return;
            }
            sid = result;
            session(2);
            statusThread = new DevStatusThread(this);
            statusThread.start();
        }, "IOTCamera_ThreadConnectDev").start();
    }

    public void TK_disconnect() {
        connectSerial++;
        for (AVChannel channel : channels) TK_stop(channel.channel);
        if (statusThread != null) {
            statusThread.requestStop();
            statusThread = null;
        }
        if (sendThread != null) {
            sendThread.interrupt();
            sendThread = null;
        }
        if (pendingSid >= 0) IOTCAPIs.IOTC_Connect_Stop_BySID(pendingSid);
        if (sid >= 0) {
            IOTCAPIs.IOTC_Connect_Stop_BySID(sid);
            IOTCAPIs.IOTC_Session_Close(sid);
        }
        sid = -1;
        sessionState = 0;
        sessionMode = -1;
    }

    public boolean TK_isSessionConnected() {
        return sid >= 0 && sessionState == 2;
    }

    public boolean TK_isChannelConnected(int channel) {
        AVChannel ch = channel(channel);
        return TK_isSessionConnected() && ch != null && ch.avIndex >= 0;
    }

    // ---- channels ----

    private AVChannel channel(int channel) {
        for (AVChannel ch : channels) {
            if (ch.channel == channel) return ch;
        }
        return null;
    }

    public void TK_start(int channel) {
        if (channel(channel) != null) return;
        AVChannel ch = new AVChannel(channel);
        channels.add(ch);
        startSender();
        ch.startThread = new Thread(() -> startChannel(ch), "IOTCamera_ThreadStartDev");
        ch.startThread.start();
    }

    private void startChannel(AVChannel ch) {
        while (ch.running && sid < 0) {
            if (sessionState != 1 && sessionState != 2) return;
            pause(100);
        }
        if (!ch.running) return;
        St_AVClientStartInConfig in = new St_AVClientStartInConfig();
        in.iotc_session_id = sid;
        in.iotc_channel_id = ch.channel;
        in.account_or_identity = account;
        in.password_or_token = password;
        in.timeout_sec = 30;
        in.resend = 1;
        int avIndex = AVAPIs.avClientStartEx(in, new St_AVClientStartOutConfig());
        each(l -> l.retStartChannel(this, ch.channel, avIndex));
        if (avIndex < 0) {
            int state = avIndex == -20009 ? 5 : avIndex == -20011 ? 6 : 8;
            each(l -> l.debugChannelInfo(this, ch.channel, avIndex));
            each(l -> l.receiveChannelInfo(this, ch.channel, state));
            return;
        }
        if (!ch.running) {
            AVAPIs.avClientStop(avIndex);
            return;
        }
        ch.avIndex = avIndex;
        synchronized (channelLock) {
            channelLock.notifyAll();
        }
        ch.ioCtrlThread = new Thread(() -> receiveIOCtrl(ch), "IOTCamera_ThreadRecvIOCtrl");
        ch.ioCtrlThread.start();
        each(l -> l.receiveChannelInfo(this, ch.channel, 2));
        if (ch.showing) startVideo(ch);
        if (ch.listening) startAudio(ch);
    }

    public void TK_stop(int channel) {
        AVChannel ch = channel(channel);
        if (ch == null) return;
        ch.running = false;
        channels.remove(ch);
        if (recordingChannel == channel) TK_stopRecording(channel);
        stopAudio(ch);
        if (ch.avIndex >= 0) {
            AVAPIs.avClientStop(ch.avIndex);
            ch.avIndex = -1;
        }
    }

    /** Same as TK_stop: stops the channel's streams and closes it. */
    public void stopChannel(int channel) {
        TK_stop(channel);
    }

    // ---- IO control ----

    public void TK_sendIOCtrlToChannel(int channel, int type, byte[] data) {
        ioCtrlQueue.enqueue(channel, type, data);
    }

    public void sendIOCtrl(int channel, int type, byte[] data) {
        ioCtrlQueue.enqueue(channel, type, data);
    }

    public void TK_removeAllCmd() {
        ioCtrlQueue.clear();
    }

    private void startSender() {
        if (sendThread != null) return;
        sendThread = new Thread(() -> {
            IOCtrlQueue.IOCtrlPacket packet = null;
            while (!Thread.currentThread().isInterrupted()) {
                if (packet == null) packet = ioCtrlQueue.dequeue();
                AVChannel ch = packet == null ? null : channel(packet.channel);
                if (packet != null && ch == null) packet = null;      // its channel was stopped
                if (ch == null || ch.avIndex < 0) {                   // kept until the channel starts
                    if (!pause(50)) return;
                    continue;
                }
                IOCtrlQueue.IOCtrlPacket sent = packet;
                packet = null;
                byte[] data = sent.payload == null ? new byte[0] : sent.payload;
                int result = AVAPIs.avSendIOCtrl(ch.avIndex, sent.ioType, data, data.length);
                each(l -> l.debugIOCtrlData(this, sent.channel, sent.ioType, result, data));
            }
        }, "IOTCamera_ThreadSendIOCtrl");
        sendThread.start();
    }

    private void receiveIOCtrl(AVChannel ch) {
        int[] type = new int[1];
        byte[] buf = new byte[4096];
        while (ch.running) {
            int result = AVAPIs.avRecvIOCtrl(ch.avIndex, type, buf, buf.length, 300);
            if (result == -20011) continue;
            if (result < 0) return;
            byte[] data = new byte[result];
            System.arraycopy(buf, 0, data, 0, result);
            if (type[0] == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP && result >= 8) {
                ch.audioCodec = Packet.byteArrayToInt_Little(data, 4);
            }
            int msgType = type[0];
            each(l -> l.receiveIOCtrlData(this, ch.channel, msgType, data));
        }
    }

    // ---- video ----

    public void TK_startShow(int channel, boolean decode, boolean softwareDecode, boolean fullScreen) {
        AVChannel ch = channel(channel);
        if (ch == null) return;
        ch.showing = true;
        if (ch.avIndex >= 0) startVideo(ch);
    }

    public void TK_stopShow() {
        for (AVChannel ch : channels) {
            ch.showing = false;
            ioCtrlQueue.enqueue(ch.channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP, new byte[8]);
        }
    }

    private synchronized void startVideo(AVChannel ch) {
        if (ch.videoThread != null && ch.videoThread.isAlive()) return;
        ioCtrlQueue.enqueue(ch.channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START, new byte[8]);
        ch.videoThread = new Thread(() -> receiveVideo(ch), "IOTCamera_ThreadRecvVideo");
        ch.videoThread.start();
    }

    private void receiveVideo(AVChannel ch) {
        byte[] buf = new byte[1920 * 1080];
        byte[] info = new byte[24];
        int[] outSize = new int[1];
        int[] outFrameSize = new int[1];
        int[] outInfoSize = new int[1];
        int[] outIndex = new int[1];
        long second = System.currentTimeMillis();
        int frames = 0;
        int total = 0;
        long bytes = 0;
        while (ch.running && ch.showing) {
            int size = AVAPIs.avRecvFrameData2(ch.avIndex, buf, buf.length, outSize, outFrameSize, info,
                    info.length, outInfoSize, outIndex);
            if (size == -20012 || size == -20013 || size == -20014) {
                if (!pause(10)) return;
                continue;
            }
            if (size < 0) return;
            byte[] data = new byte[size];
            System.arraycopy(buf, 0, data, 0, size);
            byte[] frameInfo = info.clone();
            boolean key = frameInfo[2] == 1;
            int codec = (frameInfo[0] & 0xFF) | (frameInfo[1] & 0xFF) << 8;
            // A playback clip's frames carry their progress there instead (StandInDevice.playbackFrame).
            int width = frameInfo[16] == 1 ? ch.mVideoWith : Packet.byteArrayToInt_Little(frameInfo, 16);
            int height = width * 9 / 16;
            long timestamp = Packet.byteArrayToInt_Little(frameInfo, 8) & 0xFFFFFFFFL;
            int frameNo = outIndex[0];
            ch.mVideoWith = width;
            ch.mVideoHeight = height;
            frames++;
            total++;
            bytes += size;
            for (IRegisterFrameInfoListener l : frameInfoListeners) l.frameDataInfo(ch.channel, frameInfo);
            each(l -> l.receiveFrameDataForMediaCodec(this, ch.channel, data, size, frameNo, frameInfo, key, codec));
            each(l -> l.receiveFrameData(this, ch.channel, width, height, key));
            for (InterfaceCtrl.SimpleIRegisterVideoDataListener l : videoDataListeners) {
                l.onReceiveVideoData(this, ch.channel, data, frameInfo, timestamp, key);
                l.onRecvVideoFrame(this, ch.channel, size, timestamp, key, data);
            }
            Mp4Recorder rec = recorder;
            if (rec != null && recordingChannel == ch.channel) {
                rec.setVideoInfo(width, height, codec);
                rec.writeVideoFrame(data, size, key);
            }
            long now = System.currentTimeMillis();
            if (now - second >= 1000) {
                long kbps = bytes * 8 / (now - second);
                int fps = (int) (frames * 1000 / (now - second));
                int online = frameInfo[4];
                int count = total;
                each(l -> l.receiveFrameInfo(this, ch.channel, kbps, fps, online, count, 0));
                second = now;
                frames = 0;
                bytes = 0;
            }
        }
    }

    // ---- audio ----

    public void TK_startSoundToPhone(int channel, boolean listen) {
        AVChannel ch = channel(channel);
        if (ch == null) return;
        ch.listening = true;
        if (ch.avIndex >= 0) startAudio(ch);
    }

    public void TK_stopSoundToPhone(int channel) {
        AVChannel ch = channel(channel);
        if (ch != null) stopAudio(ch);
    }

    private synchronized void startAudio(AVChannel ch) {
        if (ch.audioThread != null && ch.audioThread.isAlive()) return;
        ioCtrlQueue.enqueue(ch.channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, new byte[8]);
        ch.audioThread = new Thread(() -> receiveAudio(ch), "IOTCamera_ThreadRecvAudio");
        ch.audioThread.start();
    }

    private void stopAudio(AVChannel ch) {
        if (!ch.listening) return;
        ch.listening = false;
        ioCtrlQueue.enqueue(ch.channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP, new byte[8]);
    }

    private void receiveAudio(AVChannel ch) {
        byte[] buf = new byte[1280];
        byte[] info = new byte[24];
        int[] index = new int[1];
        int rate = StandInDevice.SAMPLE_RATE;
        int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        BufferedAudioTrack track = new BufferedAudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096), AudioTrack.MODE_STREAM);
        ch.audioTrack = track;
        try {
            track.play();
            while (ch.running && ch.listening) {
                int size = AVAPIs.avRecvAudioData(ch.avIndex, buf, buf.length, info, info.length, index);
                if (size == -20012 || size == -20014) {
                    if (!pause(10)) return;
                    continue;
                }
                if (size < 0) return;
                byte[] data = new byte[size];
                System.arraycopy(buf, 0, data, 0, size);
                long timestamp = Packet.byteArrayToInt_Little(info, 8) & 0xFFFFFFFFL;
                for (InterfaceCtrl.SimpleIRegisterVideoDataListener l : videoDataListeners) {
                    l.onRecvAudioData(this, ch.channel, size, timestamp, data);
                }
                byte[] pcm = alawToPcm(data);
                track.queueFrame(new BufferedAudioTrack.AudioFrame(pcm, pcm.length));
                for (BufferedAudioTrack.AudioFrame f = track.pollFrame(); f != null; f = track.pollFrame()) {
                    track.write(f.getData(), 0, f.getSize());
                }
            }
        } catch (IllegalStateException e) {
            LogUtils.E("IOTCamera", "audio track: " + e);
        } finally {
            track.clearFrames();
            track.release();
            ch.audioTrack = null;
        }
    }

    /** G.711 A-law to 16-bit little-endian PCM. */
    static byte[] alawToPcm(byte[] alaw) {
        byte[] pcm = new byte[alaw.length * 2];
        for (int i = 0; i < alaw.length; i++) {
            int a = (alaw[i] ^ 0x55) & 0xFF;
            int t = (a & 0x0F) << 4;
            int seg = (a & 0x70) >> 4;
            if (seg == 0) t += 8;
            else t = (t + 0x108) << (seg - 1);
            int sample = (a & 0x80) != 0 ? t : -t;
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    /** Tells the camera to play the phone's voice; the stand-in sends no microphone audio. */
    public void TK_startSoundToDevice(int channel, boolean echo, int frameSize) {
        AVChannel ch = channel(channel);
        if (ch == null) return;
        ch.speaking = true;
        ioCtrlQueue.enqueue(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART, new byte[8]);
    }

    public void TK_stopSoundToDevice(int channel) {
        AVChannel ch = channel(channel);
        if (ch == null || !ch.speaking) return;
        ch.speaking = false;
        ioCtrlQueue.enqueue(channel, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, new byte[8]);
    }

    // The stand-in sends no microphone audio, so there is no echo to cancel and no format to use.

    public void TK_startAcousticEchoCanceler() {
    }

    public void TK_stopAcousticEchoCanceler() {
    }

    public void TK_setAcousticEchoCancelerDelaySize(int delay, int frames) {
    }

    public void TK_setAudioSpeakFormats(int channel, int codec, int sampleRate, int bits, int channels) {
    }

    /** The codec the camera reported for this channel (IO-control 811), or -1 before it did. */
    public int TK_getAudioInputCodecId(int channel) {
        AVChannel ch = channel(channel);
        return ch == null ? -1 : ch.audioCodec;
    }

    public void TK_setAudioInputCodecId(int channel, int codecId) {
        AVChannel ch = channel(channel);
        if (ch != null) ch.audioCodec = codecId;
    }

    // ---- recording and snapshots ----

    /** Records the channel's video to an MP4 file (the stand-in records no audio). */
    public boolean TK_startRecordingForChannel(String path, boolean withAudio, int channel, long maxDurationMs) {
        return startRecording(path, channel);
    }

    public boolean TK_startRecordingWithoutAudio(String path, boolean withAudio, int channel, long maxDurationMs) {
        return startRecording(path, channel);
    }

    private synchronized boolean startRecording(String path, int channel) {
        AVChannel ch = channel(channel);
        if (recorder != null || ch == null || ch.avIndex < 0 || path == null) return false;
        Mp4Recorder rec = new Mp4Recorder();
        rec.setVideoInfo(ch.mVideoWith > 0 ? ch.mVideoWith : 1280, ch.mVideoHeight > 0 ? ch.mVideoHeight : 720,
                StandInDevice.CODEC_H264);
        rec.startRecord(path, null);
        recordingChannel = channel;
        recorder = rec;
        return true;
    }

    public synchronized boolean TK_stopRecording(int channel) {
        if (recorder == null || recordingChannel != channel) return false;
        Mp4Recorder rec = recorder;
        recorder = null;
        recordingChannel = -1;
        rec.stopRecord();
        return true;
    }

    /** Saves what the bound view of the channel shows; false when nothing is shown. */
    public boolean TK_setSnapshotByCurrentBitmap(int channel, String path, long maxBytes, boolean course) {
        IHardSnapshot view = snapshots.get(channel);
        return view != null && view.hardSnapshot(path, maxBytes, channel, 0, course);
    }

    public void TK_setSnapshot(int channel, String path) {
        if (TK_setSnapshotByCurrentBitmap(channel, path, 0, false) && cameraListener != null) {
            cameraListener.OnSnapshotComplete();
        }
    }

    private static boolean pause(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
