/*
 * Routes encoded video frames and audio into one of two recording pipelines, the live
 * StreamManager or the PlaybackManager, and reports progress to a DownloadListener on the main
 * thread. setCallback comes first: it arms the recorder and creates the Handler that every
 * notification is posted through. startRecording starts the chosen manager on the first init frame
 * and then keeps appending frames, while writeBuffer decodes audio and hands it to whichever
 * manager is running. stopRecording reports the saved path, while finishRecording stops both
 * managers and deletes the file.
 */
package app.audio;

import android.os.Handler;
import android.os.Looper;

import app.camera.NalUnitParser;
import app.camera.stream.DownloadListener;

import codec.AudioCodec;
import codec.AudioFrame;
import codec.VideoFormatHelper;
import com.blankj.utilcode.util.FileUtils;
import decoder.AudioDecoder;
import record.PlaybackManager;
import record.StreamManager;

public class RecordingController implements AudioRecorder {


    public String filePath; // 保存录制视频的路径
    public boolean recording = false; // 录制标志位

    /**
     * True sends the encoded audio frame to the live StreamManager, and false sends it to the
     * PlaybackManager with the extra argument 28. The flag given to writeBuffer decides this,
     * whichever manager is actually running.
     */
    public static void dispatchTask(boolean isAudioEnabled, AudioFrame task) {
        boolean isRealTimeStream = isAudioEnabled;
        if (isRealTimeStream) {
            // 实时视频流处理
            StreamManager.getInstance().addAudioFrame(task); // 提交到实时流处理实例
        } else {
            // 离线视频流处理
            PlaybackManager.getInstance().addAudioFrame(task, 28); // 提交到历史视频流处理实例
        }
    }

    @Override
    public void startRecording(byte[] csdInfo, String filePath, int width, int height, int frameIndex, int totalFrames, boolean isInitialized, boolean isInitFrame, boolean isSecondCsd, boolean isLastCsd) {
        this.filePath = filePath; // 设置保存录制视频的路径

        if (isInitialized) { // 如果要使用实时视频流录制
            // When extractVps reports a match in this frame, the static VideoFormatHelper.format
            // is rebuilt from width and height, so later readers of that field see the new size.
            if (NalUnitParser.extractVps(csdInfo)) {
                // 根据宽高生成视频格式
                VideoFormatHelper.format = VideoFormatHelper.createFormat(width, height, false);
            }
            if (StreamManager.getInstance().isStarted() == false) { // 如果实时视频流管理实例未启动，则进行启动
                // Until the manager is started, only a frame flagged isInitFrame can start it; any
                // other frame that arrives first is dropped, not queued.
                if (isInitFrame) {
                    // 启动实时视频流管理实例
                    StreamManager.getInstance().start(filePath, isLastCsd);
                    // 提交实时视频帧到实时视频流管理实例
                    StreamManager.getInstance().addVideoFrame(csdInfo, frameIndex, isSecondCsd);
                    // setCallback assigns mainHandler before callback, so a non-null callback
                    // means the handler already exists.
                    if (callback != null) { // 如果有回调函数
                        mainHandler.post(()-> notifyUpdate());
                    }
                }
            } else { // 如果实时视频流管理实例已启动
                // 提交实时视频帧到实时视频流管理实例
                StreamManager.getInstance().addVideoFrame(csdInfo, frameIndex, isSecondCsd);
            }
        } else { // 如果要使用历史视频流录制
            // 如果历史视频流管理实例尚未启动，则先启动再添加视频帧
            if (PlaybackManager.getInstance().isIdle()) {
                // Same rule as the live path: the first init frame starts the manager with the
                // path, this frame, the size and totalFrames, and is then added as a frame itself.
                if (isInitFrame) {
                    PlaybackManager.getInstance().start(filePath, csdInfo, width, height, totalFrames, isLastCsd);
                    PlaybackManager.getInstance().addVideoFrame(csdInfo, frameIndex, isSecondCsd);
                    if (callback != null) {
                        mainHandler.post(()-> notifyUpdateFromHelper());
                    }
                }
            } else {
                // 提交视频帧到历史视频流管理实例
                PlaybackManager.getInstance().addVideoFrame(csdInfo, frameIndex, isSecondCsd);
            }
        }


    }

    @Override
    public void stopRecording() {
        // The flag and NalUnitParser are reset before both managers stop, whichever one was in
        // use; the listener then hears onPause followed by onFileSaved with the path.
        recording = false;
        NalUnitParser.reset();
        // 终止历史视频流的生成
        PlaybackManager.getInstance().stop();
        // 终止实时视频流的生成
        StreamManager.getInstance().stop();
        // 回调方法执行通知上层应用录制停止
        if (callback != null) {
            mainHandler.post(()-> notifyStop());
        }

    }

    @Override
    public void cancelRecording() {
        // Only the flag and the shared AudioCodec are released; neither stream manager is stopped
        // and no listener is notified.
        recording = false;
        AudioCodec.getInstance().release();
    }

    @Override
    public void writeBuffer(byte[] buffer, int length, boolean isAudioEnabled) {
        // The PCM buffer holds two bytes per input byte, e.g. 160 encoded bytes give a 320-byte
        // buffer.
        byte[] pcmBuffer = new byte[buffer.length * 2];
        AudioDecoder.decode(buffer, 0, buffer.length, pcmBuffer);
        processAudio(pcmBuffer, length, isAudioEnabled);
    }

    @Override
    public void setCallback(DownloadListener callback) {
        // Takes effect only while not recording, so a second call during a recording keeps the
        // first listener and handler.
        if (!recording) {
            mainHandler = new Handler(Looper.getMainLooper());
            this.callback = callback;
            recording = true;
        }
    }

    @Override
    public void finishRecording() {
        // Same teardown as stopRecording, but the listener hears onPause then onStart, and the
        // file is deleted right away, before the posted notification runs on the main thread.
        recording = false;
        NalUnitParser.reset();
        // 取消历史视频流的生成
        PlaybackManager.getInstance().stop();
        StreamManager.getInstance().stop();

        if (callback != null) {
            mainHandler.post(()-> notifyFinish());
        }
        FileUtils.delete(filePath);
    }

    public Handler mainHandler;
    public DownloadListener callback; // 录制回调

    public final void notifyStop() {
        callback.onPause();
        callback.onFileSaved(filePath);
    }

    public final void notifyFinish() {
        callback.onPause();
        callback.onStart();
    }

    public final void notifyUpdate() {
        callback.onComplete();
    }

    public final void notifyUpdateFromHelper() {
        callback.onComplete();
    }

    @Override
    public void prepare() {
        NalUnitParser.reset();
    }

    public void processAudio(byte[] pcmData, int bufferLength, boolean useAudioEncoding) {
        // The encoder is configured on every buffer. Audio is encoded only while StreamManager is
        // started or PlaybackManager is running; useAudioEncoding then picks which manager receives it.
        AudioCodec.getInstance().setFormat(VideoFormatHelper.DEFAULT_FORMAT);
        if (StreamManager.getInstance().isStarted() || !PlaybackManager.getInstance().isIdle()) {
            // 如果实时或历史视频流管理实例已启动，则编码音频帧并分发到视频流管理实例中
            AudioCodec.getInstance().process(pcmData, task1 -> {
                dispatchTask(useAudioEncoding, task1);
            });
        }
    }


}
