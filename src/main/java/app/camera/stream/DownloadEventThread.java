/*
 * Downloads a recorded event from the camera channel and writes it to a file through a
 * RecordingController. run starts two worker threads. downloadFrames polls video frames, reports
 * each one to the listener and feeds it to the recorder. In background mode, writeRealtimeFrames
 * runs at the same time and feeds polled audio frames. The workers share running and codecFlag:
 * downloadFrames sets running once writing starts and sets codecFlag from each frame's codec id,
 * and the audio writer skips until running is true. requestStop sets stopRequested, which makes
 * either loop turn off the channel's sending flag and leave.
 */
package app.camera.stream;

import app.camera.CameraChannel;
import app.camera.FrameHeader;
import app.audio.AudioRecorder;
import app.audio.RecordingController;
import logging.Logger;

/**
 * 设备录像事件下载线程
 */
public class DownloadEventThread extends Thread {

    public final CameraChannel avChannel;
    public final StreamClient listener;
    public volatile boolean codecFlag, running;
    public final AudioRecorder eventWriter;
    public final String deviceId;
    /**
     * These defaults hold only when no channel is given; otherwise the constructor replaces them
     * with the channel's video size.
     */
    public int width = 1920, height = 1080;

    public volatile boolean stopRequested;

    public DownloadEventThread(CameraChannel av, StreamClient listener, String deviceId) {
        super(String.format("Thread%s", "DownloadEvent"));

        this.avChannel = av;
        this.listener = listener;
        this.deviceId = deviceId;
        if (av != null) {
            av.prepareStart();
            width = av.getVideoWidth();
            height = av.getVideoHeight();
        }

        // Without a channel the recorder gets a null callback.
        eventWriter = new RecordingController();
        eventWriter.setCallback(av == null ? null : av.getRecordCallback());
    }

    /**
     * interrupt also clears running, so the audio writer stops writing at once, while the video
     * loop sees stopRequested on its next pass.
     */
    public void requestStop() {
        stopRequested = true;
        interrupt();
    }

    // 异步写入录像帧
    public final void writeRealtimeFrames() {
        if (avChannel == null) return;
        // This loop has no sleep. It spins while running is false or the audio queue is empty,
        // until sending is turned off or a stop is requested.
        while (avChannel.isSendingEnabled()) {
            if (stopRequested) {
                avChannel.setSendingEnabled(false);
                break;
            }

            if (!running) continue;
            FrameHeader frameHeader = avChannel.getAudioBuffer().poll();
            if (frameHeader != null) {
                byte[] audioBuffer = frameHeader.getExtraData();
                eventWriter.writeBuffer(audioBuffer, avChannel.getSampleRate(), codecFlag);
            }
        }

        // Runs on every exit from the loop, including when downloadFrames turns sending off after
        // the final frame.
        eventWriter.cancelRecording();
    }

    // 下载回看，异步写入录像
    public final void downloadFrames() {
        if (avChannel == null) return;
        eventWriter.prepare();
        // Frames are skipped until one arrives whose payload length is 0 or 1; from then on every
        // polled frame is processed.
        boolean startCapture = false;
        while (avChannel.isSendingEnabled()) {
            if (stopRequested) {
                avChannel.setSendingEnabled(false);
                break;
            }
            FrameHeader frameHeader = avChannel.getVideoBuffer().poll();
            if (frameHeader == null) continue;
            if (!startCapture) {
                if (frameHeader.getPayloadLength() != 0 && frameHeader.getPayloadLength() != 1) {
                    continue;
                } else startCapture = true;
            }

            Logger.info("IOTCamera_ThreadDownloadEvent_Video", " I帧=" + frameHeader.isKeyFrame() + " 是否回看=" + frameHeader.getFrameSize() + " fps=" + frameHeader.getWidth() + " 结束帧=" + frameHeader.getHeight() + " 帧数=" + frameHeader.getPayloadLength() + " 总帧数=" + frameHeader.getSequence());
            CameraCommands.sendEvent(avChannel, listener, frameHeader.getPayloadLength(), frameHeader.getSequence(), frameHeader.getFrameData());

            // Codec id 80 is the same value VideoDecodeThread treats as H.265. The flag is also
            // read by the audio writer on the other thread.
            codecFlag = frameHeader.getCodecId() == 80;

            // A height field of 1 marks the final frame. That frame is still written, then running
            // goes back to false so the audio writer stops, and the loop ends.
            boolean isComplete = frameHeader.getHeight() == 1;
            running = true;
            eventWriter.startRecording(frameHeader.getExtraData(), deviceId, width, height, frameHeader.getWidth(),
                    avChannel.getSampleRate(), codecFlag, frameHeader.isKeyFrame(), isComplete, avChannel.isBackgroundMode());

            if (isComplete) {
                running = false;
                break;
            }
        }

        // A requested stop discards the file; any other exit saves it. start4 then closes the
        // channel's download state in both cases.
        if (stopRequested) {
            eventWriter.finishRecording();
        } else {
            eventWriter.stopRecording();
        }

        avChannel.start4();
        Logger.debug("IOTCamera", String.format("[%s] Exit\n", "ThreadDownloadEvent"));
    }

    @Override
    public void interrupt() {
        super.interrupt();
        running = false;
    }

    @Override
    public void run() {
        super.run();
        Logger.debug("IOTCamera", String.format("[%s] Start\n", "ThreadDownloadEvent"));
        // run returns right after starting the workers, so this thread ends while the download
        // continues on the two unnamed threads.
        new Thread(this::downloadFrames).start();
        if (avChannel != null && avChannel.isBackgroundMode())
            new Thread(this::writeRealtimeFrames).start();
    }
}
