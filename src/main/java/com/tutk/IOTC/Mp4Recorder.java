/*
 * Records a live H.264 or H.265 video stream, optionally with AAC audio, into an MP4 file through
 * Android's MediaMuxer. startRecord creates the muxer and two writer threads, while
 * writeVideoFrame and writeAudioFrame act as producers that each add one track the first time they
 * can build a format. Whichever call adds the last needed track starts the muxer, sets started and
 * calls the listener. Until then frames are dropped; after that they are queued, and each writer
 * thread drains its queue into the muxer with wall-clock timestamps. setVideoInfo, and
 * setAudioSampleRate when audio is wanted, must be called before frames arrive.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public class Mp4Recorder {

    /**
     * Called on the thread whose frame completed the needed tracks, right after muxer.start() and
     * after started is set.
     */
    public interface RecordStartListener {
        void onStarted();
    }

    private static final String TAG = "Mp4Helper";

    /**
     * Both constants are the three-byte start code; a zero byte just before a match is checked
     * separately to recognise the four-byte form.
     */
    private static final byte[] ANNEXB_START_CODE = {0, 0, 1};

    private static final byte[] ANNEXB_START_CODE_HEVC = {0, 0, 1};

    private static class VideoSample {
        boolean keyFrame;
        byte[] data;
    }

    private static class AudioSample {
        byte[] data;
    }

    private String path;
    private VideoWriterThread videoThread;
    private AudioWriterThread audioThread;

    /**
     * Filled by the write methods on the caller's thread and drained by the writer threads; each
     * add and poll is done under the queue's own monitor.
     */
    private final LinkedList<VideoSample> videoQueue = new LinkedList<>();
    private final LinkedList<AudioSample> audioQueue = new LinkedList<>();

    /**
     * -1 means no track yet. Volatile because the writer threads read it to decide whether to
     * poll, while the caller's thread sets it.
     */
    private volatile int videoTrackIndex = -1;
    /**
     * Set by setVideoInfo; 78 and 80 select H.264 and H.265 in initVideoFormat, and any other
     * value leaves the video track unset, so the muxer never starts.
     */
    private int videoCodec = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;

    private volatile int audioTrackIndex = -1;
    /**
     * -1 means no audio is expected: initVideoFormat then starts the muxer with video alone, and
     * initAudioFormat does nothing.
     */
    private int audioSampleRate = -1;

    private MediaMuxer muxer;
    private RecordStartListener listener;
    /**
     * True only once the muxer has started; the write methods drop frames while it is false, and
     * stopRecord uses it to decide whether to keep the output file.
     */
    private volatile boolean started = false;

    public void setAudioSampleRate(int sampleRate) {
        this.audioSampleRate = sampleRate;
    }


    public void setVideoInfo(int width, int height, int videoCodec) {
        this.videoWidth = width;
        this.videoHeight = height;
        this.videoCodec = videoCodec;
    }

    /**
     * The threads start before the muxer exists, but they only idle until a track index is set,
     * and that needs the muxer. If the MediaMuxer constructor throws, muxer stays null, the init
     * methods return before addTrack, and nothing is recorded.
     */
    public void startRecord(String path, RecordStartListener listener) {
        LogUtils.I(TAG, "startRecord path = " + path);

        this.path = path;
        this.listener = listener;

        audioThread = new AudioWriterThread();
        audioThread.start();

        videoThread = new VideoWriterThread();
        videoThread.start();

        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Format setup is retried on every audio frame while no track exists, for example while the
     * rate is unset or unsupported. The frame that completes setup can itself start the muxer and
     * then becomes the first queued sample.
     */
    public void writeAudioFrame(byte[] data) {

        if (audioThread == null)
            return;

        if (audioTrackIndex == -1) {
            initAudioFormat();
        }

        if (audioTrackIndex == -1)
            return;

        if (!started)
            return;

        AudioSample sample = new AudioSample();
        // The array is queued by reference and copied only when the writer thread dequeues it, so
        // the caller must not reuse it before then.
        sample.data = data;

        synchronized (audioQueue) {
            audioQueue.add(sample);
        }
    }

    /**
     * Setup is tried only on a key frame, because the parameter sets are searched for in that
     * frame; earlier non-key frames are dropped. length bounds only that search, while the queued
     * sample is the whole array.
     */
    public void writeVideoFrame(byte[] data, int length, boolean keyFrame) {

        if (videoThread == null)
            return;

        if (videoTrackIndex == -1) {
            if (keyFrame) {
                initVideoFormat(data, length);
            }
        }

        if (videoTrackIndex == -1)
            return;

        if (!started)
            return;

        VideoSample sample = new VideoSample();
        sample.keyFrame = keyFrame;
        sample.data = data;

        synchronized (videoQueue) {
            videoQueue.add(sample);
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Each writer thread is stopped and joined before its queue is cleared and before the muxer is
     * released, so no writeSampleData call can run on a released muxer. The sizes, rate and track
     * indexes are reset to -1, so setVideoInfo and setAudioSampleRate must be called again before
     * a later startRecord.
     */
    public void stopRecord() {

        LogUtils.I(TAG, "stopRecord begin");

        if (videoThread != null) {
            videoThread.running = false;
            try {
                videoThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        videoThread = null;
        videoWidth = -1;
        videoHeight = -1;
        videoTrackIndex = -1;
        synchronized (videoQueue) {
            videoQueue.clear();
        }

        if (audioThread != null) {
            audioThread.running = false;
            try {
                audioThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        audioThread = null;
        audioSampleRate = -1;
        audioTrackIndex = -1;
        synchronized (audioQueue) {
            audioQueue.clear();
        }

        if (muxer != null) {
            try {
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer = null;
        }
        muxer = null;
        listener = null;

        // A file whose muxer never started holds no recording, so it is deleted; the file of a
        // started recording is kept.
        if (!started && path != null) {
            File f = new File(path);
            if (f.exists()) {
                LogUtils.I(TAG, "stopRecord delete = " + f.delete());
            }
        }

        started = false;
        LogUtils.I(TAG, "stopRecord finish");
    }

    /**
     * When there is no track or no sample, it sleeps 1000 / 30 = 33 ms (integer division);
     * otherwise it writes one sample per pass without sleeping.
     */
    private class VideoWriterThread extends Thread {

        volatile boolean running = true;

        @Override
        public void run() {

            while (running) {

                if (videoTrackIndex == -1) {
                    SystemClock.sleep(1000 / 30);
                    continue;
                }

                // This unlocked check is only a fast path; the poll under the lock decides, and a
                // null result is handled below.
                if (videoQueue.isEmpty()) {
                    SystemClock.sleep(1000 / 30);
                    continue;
                }

                VideoSample sample;
                synchronized (videoQueue) {
                    sample = videoQueue.pollFirst();
                }
                if (sample == null) {
                    SystemClock.sleep(1000 / 30);
                    continue;
                }

                // put leaves the buffer position at its end; the muxer is told offset 0 and the
                // full array size through bufferInfo instead.
                ByteBuffer buf = ByteBuffer.allocate(sample.data.length);
                buf.put(sample.data);

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.offset = 0;
                bufferInfo.size = sample.data.length;
                // The timestamp is the wall-clock time at dequeue, not at capture, converted to
                // microseconds: for example, 5,000 ms becomes 5,000,000 µs.
                bufferInfo.presentationTimeUs = System.currentTimeMillis() * 1000;
                // Only key frames get the sync flag; other frames keep the default flags of 0.
                if (sample.keyFrame) {
                    bufferInfo.flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
                }

                muxer.writeSampleData(videoTrackIndex, buf, bufferInfo);
            }
        }
    }

    /**
     * Same polling loop as the video writer, except that no sync flag is set on samples.
     */
    private class AudioWriterThread extends Thread {

        volatile boolean running = true;

        @Override
        public void run() {

            while (running) {

                if (audioTrackIndex == -1) {
                    SystemClock.sleep(1000 / 30);
                    continue;
                }

                if (audioQueue.isEmpty()) {
                    SystemClock.sleep(1000 / 30);
                    continue;
                }

                AudioSample sample;
                synchronized (audioQueue) {
                    sample = audioQueue.pollFirst();
                }
                if (sample == null) {
                    SystemClock.sleep(1000 / 30);
                    continue;
                }


                ByteBuffer buf = ByteBuffer.allocate(sample.data.length);
                buf.put(sample.data);

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.offset = 0;
                bufferInfo.size = sample.data.length;
                bufferInfo.presentationTimeUs = System.currentTimeMillis() * 1000;

                muxer.writeSampleData(audioTrackIndex, buf, bufferInfo);
            }
        }
    }

    /**
     * A -1 width or height, an unknown codec or a failed extraction leaves videoTrackIndex at -1,
     * so writeVideoFrame retries on the next key frame.
     */
    private void initVideoFormat(byte[] data, int length) {

        if (videoWidth == -1 || videoHeight == -1) {
            LogUtils.E(TAG, "initVideoFormat failed videoWidth = " + videoWidth + " videoHeight = " + videoHeight);
            return;
        }

        MediaFormat videoFormat = null;

        // codec ids: 78 = H.264, 80 = H.265
        switch (videoCodec) {
            case 78: {

                ArrayList<byte[]> h264Csd = extractH264Csd(data, length);
                if (h264Csd == null) {
                    LogUtils.E(TAG, "getH264Csd failed h264Csd == null");
                    return;
                }

                // A non-null result from extractH264Csd always has two entries, so both get calls
                // are in range; each entry still begins with its start code.
                byte[] sps = h264Csd.get(0);
                byte[] pps = h264Csd.get(1);
                if (sps == null) {
                    LogUtils.E(TAG, "getH264Csd failed sps = null");
                    return;
                }
                if (pps == null) {
                    LogUtils.E(TAG, "getH264Csd failed pps = null");
                    return;
                }

                videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
                videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            }
            break;
            case 80: {

                byte[] csd0 = extractH265Csd(data, length);

                if (csd0 == null) {
                    LogUtils.E(TAG, "getH265Csd failed csd0 == null");
                    return;
                }

                videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, videoWidth, videoHeight);
                videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
            }
            break;
            default:
                break;
        }

        if (videoFormat == null) {
            return;
        }

        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        if (muxer == null) {
            return;
        }

        // addTrack must precede muxer.start(), which is why frames are held back until every
        // expected track has been added.
        videoTrackIndex = muxer.addTrack(videoFormat);
        LogUtils.I(TAG, "initVideoFormat"
                + " videoWidth = " + videoWidth
                + " videoHeight = " + videoHeight
                + " videoTrackIndex = " + videoTrackIndex
        );

        // If audio is expected but its track is missing, the start is left to initAudioFormat.
        // With the rate still -1, video alone starts the muxer.
        if (audioSampleRate != -1) {
            if (audioTrackIndex < 0) {
                return;
            }
        }

        muxer.start();

        started = true;

        if (listener != null) {
            listener.onStarted();
        }
    }

    /**
     * Builds a mono AAC-LC format whose two csd-0 bytes come from a fixed table keyed by sample
     * rate. A rate outside the twelve listed leaves data null, so no audio track is added, and
     * while such a rate is set the muxer never starts.
     */
    private void initAudioFormat() {

        if (audioSampleRate == -1)
            return;

        byte[] data = null;

        switch (audioSampleRate) {
            case 96000:
                data = new byte[]{16, 8};
                break;
            case 88200:
                data = new byte[]{16, -120};
                break;
            case 64000:
                data = new byte[]{17, 8};
                break;
            case 48000:
                data = new byte[]{17, -120};
                break;
            case 44100:
                data = new byte[]{18, 8};
                break;
            case 32000:
                data = new byte[]{18, -120};
                break;
            case 24000:
                data = new byte[]{19, 8};
                break;
            case 22050:
                data = new byte[]{19, -120};
                break;
            case 16000:
                data = new byte[]{20, 8};
                break;
            case 12000:
                data = new byte[]{20, -120};
                break;
            case 11025:
                data = new byte[]{21, 8};
                break;
            case 8000:
                data = new byte[]{21, -120};
                break;
        }

        if (data == null)
            return;

        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioSampleRate, 1);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(data));
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 4);

        if (muxer == null)
            return;

        // Called again on each audio frame while muxer is null, because audioTrackIndex stays -1.
        audioTrackIndex = muxer.addTrack(format);

        LogUtils.I(TAG, "initAudioFormat"
                + " audioSampleRate = " + audioSampleRate
                + " audioTrackIndex = " + audioTrackIndex
        );

        // If video is not ready yet, initVideoFormat starts the muxer later, since it will find
        // audioTrackIndex already set.
        if (videoTrackIndex < 0) {
            return;
        }

        muxer.start();

        started = true;

        if (listener != null) {
            listener.onStarted();
        }
    }

    /**
     * 获得h264的sps和pps信息
     *
     * @param data 视频数据的byte数组
     * @return 列表，其中第一个为sps信息，第二个为pps信息
     */
    public static ArrayList<byte[]> extractH264Csd(byte[] data, int length) {

        // Scans for the first 00 00 01 followed by a byte whose low five bits, the NAL type, are 7
        // (SPS); for example, 0x67 & 0x1F = 7. The bound i < length - 4 keeps data[i + 3] inside
        // the first length bytes.
        int sps = -1;
        int spsStartCodeLength = 0;

        for (int i = 0; i < length - 4; i++) {
            if (ANNEXB_START_CODE[0] == data[i]
                    && ANNEXB_START_CODE[1] == data[i + 1]
                    && ANNEXB_START_CODE[2] == data[i + 2]
                    && (((data[i + 3]) & 0x1F) == 0x7)
            ) {
                sps = i;
                break;
            }
        }

        // A zero just before the match means a four-byte start code, so the start moves back one
        // byte. For example, a frame beginning 00 00 00 01 67 matches at i = 1 and ends with sps =
        // 0 and spsStartCodeLength = 4.
        if (sps != -1) {
            spsStartCodeLength = 3;
            int startCodePos = sps - 1;
            if (startCodePos >= 0 && 0 == data[startCodePos]) {
                sps = startCodePos;
                spsStartCodeLength = 4;
            }
        }

        if (sps == -1) {
            LogUtils.E(TAG, "getH264Csd: sps == -1");
            return null;
        }

        int pps = -1;
        int ppsStartCodeLength = 0;

        // The PPS search (type 8, e.g. 0x68) begins after the SPS start code, so pps is at least 3
        // and pps - 1 stays in range.
        for (int i = sps + spsStartCodeLength; i < length - 4; i++) {
            if (ANNEXB_START_CODE[0] == data[i]
                    && ANNEXB_START_CODE[1] == data[i + 1]
                    && ANNEXB_START_CODE[2] == data[i + 2]
                    && (((data[i + 3]) & 0x1F) == 0x8)
            ) {
                pps = i;
                break;
            }
        }

        if (pps != -1) {
            ppsStartCodeLength = 3;
            int startCodeBegin = pps - 1;
            if (0 == data[startCodeBegin]) {
                pps = startCodeBegin;
                ppsStartCodeLength = 4;
            }
        }

        if (pps == -1) {
            LogUtils.E(TAG, "getH264Csd: pps == -1");
            return null;
        }

        // The first IDR slice (type 5, e.g. 0x65) after the PPS marks where the PPS ends; a frame
        // without one is rejected even when SPS and PPS were found.
        int ss = -1;

        for (int i = pps + ppsStartCodeLength; i < length - 4; i++) {
            if (ANNEXB_START_CODE[0] == data[i]
                    && ANNEXB_START_CODE[1] == data[i + 1]
                    && ANNEXB_START_CODE[2] == data[i + 2]
                    && (((data[i + 3]) & 0x1F) == 0x5)
            ) {
                ss = i;
                break;
            }
        }

        if (ss != -1) {
            int startCodeBegin = ss - 1;
            if (0 == data[startCodeBegin]) {
                ss = startCodeBegin;
            }
        }

        if (ss == -1) {
            LogUtils.E(TAG, "getH264Csd: ss == -1");
            return null;
        }

        ArrayList<byte[]> csdInfo = new ArrayList<>();

        // Each set runs from its own start code up to the next searched start code, so anything
        // lying between them is included as well. For example, SPS at 0, PPS at 20 and IDR at 28
        // give arrays of 20 and 8 bytes.
        int spsSize = pps - sps;
        byte[] spsInfo = new byte[spsSize];
        System.arraycopy(data, sps, spsInfo, 0, spsSize);
        csdInfo.add(spsInfo);

        int ppsSize = ss - pps;
        byte[] ppsInfo = new byte[ppsSize];
        System.arraycopy(data, pps, ppsInfo, 0, ppsSize);
        csdInfo.add(ppsInfo);

        // Logs each byte as two lowercase hex digits, padding values below 16 with a zero: 7
        // prints as 07 and 0x67 as 67.
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < spsSize; i++) {
            int num = ((spsInfo[i]) & 0xFF);
            if (num < 16) {
                str.append("0");
            }
            str.append(Integer.toHexString(num));
            str.append(" ");
        }

        LogUtils.I(TAG, "getH264Csd: sps size = " + spsSize + " value = " + str);

        str = new StringBuilder();
        for (int i = 0; i < ppsSize; i++) {
            int num = ((ppsInfo[i]) & 0xFF);
            if (num < 16) {
                str.append("0");
            }
            str.append(Integer.toHexString(num));
            str.append(" ");
        }

        LogUtils.I(TAG, "getH264Csd: pps size = " + ppsSize + " value = " + str);

        return csdInfo;
    }

    /**
     * Returns one csd-0 array holding VPS, SPS and PPS together, from the VPS start code up to the
     * next start code after the PPS, or null when any of them is missing.
     */
    public static byte[] extractH265Csd(byte[] data, int length) {

        int vps = -1;
        int startCodeLength = 0;

        // The H.265 NAL type is (b >> 1) & 0x3F of the first header byte: 0x40 gives 0x20 (VPS),
        // 0x42 gives 0x21 (SPS) and 0x44 gives 0x22 (PPS). The mask also clears sign bits carried
        // in from negative bytes.
        for (int i = 0; i < length - 4; i++) {
            if (ANNEXB_START_CODE_HEVC[0] == data[i]
                    && ANNEXB_START_CODE_HEVC[1] == data[i + 1]
                    && ANNEXB_START_CODE_HEVC[2] == data[i + 2]
                    && (((data[i + 3] >> 1) & 0x3F) == 0x20)
            ) {
                vps = i;
                break;
            }
        }

        // startCodeLength is reused at each stage so that the next search starts just past the
        // start code that was found.
        if (vps != -1) {
            startCodeLength = 3;
            int startCodeBegin = vps - 1;
            if (startCodeBegin >= 0 && 0 == data[startCodeBegin]) {
                vps = startCodeBegin;
                startCodeLength = 4;
            }
        }

        if (vps == -1) {
            LogUtils.E(TAG, "getH265Csd: vps == -1");
            return null;
        }

        int sps = -1;

        for (int i = vps + startCodeLength; i < length - 4; i++) {
            if (ANNEXB_START_CODE_HEVC[0] == data[i]
                    && ANNEXB_START_CODE_HEVC[1] == data[i + 1]
                    && ANNEXB_START_CODE_HEVC[2] == data[i + 2]
                    && (((data[i + 3] >> 1) & 0x3F) == 0x21)
            ) {
                sps = i;
                break;
            }
        }

        if (sps != -1) {
            startCodeLength = 3;
            int startCodeBegin = sps - 1;
            if (0 == data[startCodeBegin]) {
                sps = startCodeBegin;
                startCodeLength = 4;
            }
        }

        if (sps == -1) {
            LogUtils.E(TAG, "getH265Csd: sps == -1");
            return null;
        }

        int pps = -1;

        for (int i = sps + startCodeLength; i < length - 4; i++) {
            if (ANNEXB_START_CODE_HEVC[0] == data[i]
                    && ANNEXB_START_CODE_HEVC[1] == data[i + 1]
                    && ANNEXB_START_CODE_HEVC[2] == data[i + 2]
                    && (((data[i + 3] >> 1) & 0x3F) == 0x22)
            ) {
                pps = i;
                break;
            }
        }

        if (pps != -1) {
            startCodeLength = 3;
            int startCodeBegin = pps - 1;
            if (0 == data[startCodeBegin]) {
                pps = startCodeBegin;
                startCodeLength = 4;
            }
        }

        if (pps == -1) {
            LogUtils.E(TAG, "getH265Csd: pps == -1");
            return null;
        }

        int ss = -1;

        // the next start code of any NAL type ends the parameter sets
        for (int i = pps + startCodeLength; i < length - 4; i++) {
            if (ANNEXB_START_CODE_HEVC[0] == data[i]
                    && ANNEXB_START_CODE_HEVC[1] == data[i + 1]
                    && ANNEXB_START_CODE_HEVC[2] == data[i + 2]
            ) {
                ss = i;
                break;
            }
        }

        // A leading zero is folded into the terminating start code so it does not stay on the end
        // of the PPS; when no later start code exists within length, null is returned without a
        // log.
        if (ss != -1) {
            int startCodeBegin = ss - 1;
            if (0 == data[startCodeBegin]) {
                ss = startCodeBegin;
            }
        }

        if (ss == -1) {
            return null;
        }

        // For example, VPS at 0 and the terminating start code at 80 give an 80-byte csd holding
        // bytes 0 to 79, with all three start codes included.
        int size = ss - vps;
        byte[] csd = new byte[size];
        System.arraycopy(data, vps, csd, 0, size);

        return csd;
    }
}
