/*
 * Decodes H.264 or H.265 frames asynchronously onto a Surface. Callers push encoded frames with
 * enqueueFrame; each time the codec reports a free input buffer, the callback moves the oldest
 * queued frame into it, and every output buffer is rendered straight to the surface. startDecoder
 * builds the format, creates, configures and starts the codec, then sets running; stopDecoder
 * clears the queue, stops and releases the codec and clears running. Frames offered while not
 * running are dropped.
 */
package com.DalleNex.decoder.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import app.vendor.DeviceVendor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 通过 Surface 解码并渲染视频帧的解码器封装类
 * 支持 H.264 和 H.265 编码格式的解码
 */
public class SurfaceVideoDecoder {
    public static final String TAG = "d";
    /**
     * Created lazily in getInstance with a check before and inside the class lock.
     */
    public static SurfaceVideoDecoder instance = null;
    public MediaCodec codec;
    public boolean running = false;
    /**
     * Fixed parameter sets, supplied to the format as csd-0 and csd-1 only on Samsung devices.
     */
    public final byte[] spsData = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x67, (byte) 0x64, (byte) 0x00, (byte) 0x28, (byte) 0xAC, (byte) 0x34, (byte) 0xC5, (byte) 0x01, (byte) 0xE0, (byte) 0x11, (byte) 0x1F, (byte) 0x78, (byte) 0x0B, (byte) 0x50, (byte) 0x10, (byte) 0x10, (byte) 0x1F, (byte) 0x00, (byte) 0x00, (byte) 0x03, (byte) 0x03, (byte) 0xE9, (byte) 0x00, (byte) 0x00, (byte) 0xEA, (byte) 0x60, (byte) 0x94};
    public final byte[] ppsData = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x68, (byte) 0xEE, (byte) 0x3C, (byte) 0x80};
    /**
     * Synchronized because enqueueFrame runs on the caller's thread while the callback removes
     * frames on the codec's thread.
     */
    public final List<byte[]> frameQueue = Collections.synchronizedList(new ArrayList<>());

    public final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            ByteBuffer inputBuffer = SurfaceVideoDecoder.this.codec.getInputBuffer(index);
            int length = 0;
            // When the queue is empty, the buffer is still queued with length 0, so the codec gets
            // the index back instead of holding it.
            if(frameQueue.size() > 0) {
                // 队列不为空时取出第一帧放入
                byte[] nal = frameQueue.remove(0);
                length = nal.length;
                if (inputBuffer != null) {
                    inputBuffer.clear();
                    inputBuffer.put(nal, 0, length);
                }
            }
            // Queued with timestamp 0 and no flags.
            SurfaceVideoDecoder.this.codec.queueInputBuffer(index, 0, length, 0, 0);
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // Rendering every output buffer as soon as it arrives, with no timing.
            SurfaceVideoDecoder.this.codec.releaseOutputBuffer(index, true);
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            // Errors are only printed; running stays true and the codec is not released.
            e.printStackTrace();
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            new StringBuilder().append("onOutputFormatChanged format=").append(format);
        }
    };

    public static SurfaceVideoDecoder getInstance() {
        if(instance == null){
            synchronized (SurfaceVideoDecoder.class){
                if(instance == null){
                    instance = new SurfaceVideoDecoder();
                }
            }
        }
        return instance;
    }

    /**
     * 将帧数据添加到队列中，等待解码器处理
     * @param frameData 待解码的帧数据
     */
    public void enqueueFrame(byte[] frameData) {
       if(!running) return;
       frameQueue.add(frameData);
    }


    /**
     * 启动解码器，绑定到 Surface 进行直接渲染，并同时消费 frameQueue 中的帧数据
     * @param width 视频宽度
     * @param height 视频高度
     * @param surface 用于渲染解码后帧的 Surface
     * @param isH264 是否为 H.264 格式（true 表示 H.264，false 表示 H.265）
     * @param isVertical 是否为垂直显示（需要旋转 90 度）
     */
    public synchronized void startDecoder(int width, int height, Surface surface, boolean isH264, boolean isVertical) {
        if(running) return;
        // A null surface throws here rather than being skipped.
        if(!surface.isValid()) return;
        MediaFormat format;
        if(isH264){
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        } else {
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);
        }

        if(isVertical){
            // With isVertical the output is rotated by 90 degrees.
            format.setInteger(MediaFormat.KEY_ROTATION, 90);
        }
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
        // For example, 1280x720 gives 1280 * 720 * 2 = 1,843,200.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        if(DeviceVendor.isSamsung()){
            format.setByteBuffer("csd-0", ByteBuffer.wrap(spsData));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(ppsData));
        }
        try {
            if(isH264){
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            }else {
                // HEVC uses one fixed codec chosen by name, not the platform default for the MIME
                // type.
                codec = MediaCodec.createByCodecName("OMX.google.hevc.decoder");
            }
            // The callback must be set before configure for the codec to run in asynchronous mode.
            codec.setCallback(codecCallback);
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (IOException e) {
           new StringBuilder().append("Error:").append(e.toString());
           return;
        }
        running = true;
    }


    /**
     * 停止解码器并释放相关资源
     */
    public synchronized void stopDecoder() {
        if(!running) return;
        // Cleared first, so frames left from this session are not fed to the next codec.
        frameQueue.clear();
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                e.toString();
            }
            codec.release();
            codec = null;
        }
        running = false;
    }

}
