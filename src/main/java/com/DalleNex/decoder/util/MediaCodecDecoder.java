/*
 * Runs one Android MediaCodec video decoder that renders to a Surface, fed synchronously one frame
 * per decodeFrame call. start asks for the platform's default AVC or HEVC decoder and, when that
 * decoder's width or height range does not cover the format's size, scans all codecs by name for
 * one that does. mCodec, bInitSucc and bufferInfo are shared state set by start and cleared by
 * stop. decodeFrame does nothing until start succeeds. start and stop are synchronized;
 * decodeFrame is not.
 */
package com.DalleNex.decoder.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Range;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * MediaCodecDecoder
 * 支持自动fallback硬解，优先用首选硬解器，失败时自动查找支持指定分辨率的硬解器替代。
 *
 * 用法：
 * <pre>
 * MediaCodecDecoder decoder = new MediaCodecDecoder();
 * decoder.start(mediaFormat, surface, isH264);
 * decoder.decodeFrame(frameData);
 * decoder.stop();
 * </pre>
 */
public class MediaCodecDecoder {
    /**
     * Null before start, after stop and after a start that threw; replaced by the fallback codec
     * when the default one cannot handle the size.
     */
    public MediaCodec mCodec;
    /**
     * True only between a successful start and the next stop; it gates decodeFrame and makes a
     * repeated start return true at once.
     */
    public boolean bInitSucc = false;
    /**
     * Allocated in start and reused by every output dequeue in decodeFrame.
     */
    public MediaCodec.BufferInfo bufferInfo;

    /**
     * Created eagerly; the class has a public default constructor, so separate instances can still
     * be made.
     */
    public static final MediaCodecDecoder instance = new MediaCodecDecoder();

    /**
     * 共享的解码器实例。
     */
    public static MediaCodecDecoder getInstance() {
        return instance;
    }

    /**
     * 使用给定的 MediaFormat 和 Surface 启动硬解器。
     * 如果首选硬解器不支持指定的分辨率，自动查找并切换到支持的替代硬解器。
     *
     * @param mediaFormat 包含分辨率信息的 MediaFormat
     * @param surface 渲染用 Surface
     * @param isH264 是否为 H264 编码（否则为 HEVC）
     * @return 找不到支持的替代硬解器或启动失败时返回 false，否则返回 true
     */
    public synchronized boolean start(MediaFormat mediaFormat, Surface surface, boolean isH264) {
        // Returns true without doing anything when already started, or when the surface is null or
        // invalid. Returns false when no decoder supports the size or the codec fails to start.
        if (bInitSucc || surface == null || !surface.isValid()){
            return true;
        }
        try{
            String mimeType = isH264 ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_VIDEO_HEVC;
            // Picks the platform's preferred decoder for the MIME type; its size limits are
            // checked next.
            mCodec = MediaCodec.createDecoderByType(mimeType);
            MediaCodecInfo bestDecoderInfo = mCodec.getCodecInfo();

            // 检查是否支持当前格式
            if (!supportsFormat(bestDecoderInfo, mediaFormat)) {
                // 不支持，尝试找一个支持的替代硬解
                String fallbackName = findDecoderName(isH264, mediaFormat);
                // An empty name is findDecoderName's result when no listed decoder covers the
                // size.
                if (!fallbackName.isEmpty()) {
                    // The default codec is released before the replacement is created, so two
                    // codec instances are not held at once.
                    mCodec.release();
                    mCodec = MediaCodec.createByCodecName(fallbackName);
                    new StringBuilder().append("解码器更换为[").append(fallbackName).append("]");
                } else {
                    // 没有找到支持的硬解
                    return false;
                }
            }

            // 配置并启动
            mCodec.configure(mediaFormat, surface, null, 0);
            mCodec.start();
        }catch (Exception e){
            new StringBuilder().append("初始化解码器异常:").append(e);
            // Releasing here lets a later start create a fresh codec instead of reusing a
            // half-configured one.
            if (mCodec != null) {
                mCodec.release();
                mCodec = null;
            }
            return false;
        }
        bufferInfo = new MediaCodec.BufferInfo();
        // Set after the try block, which is only reached when the codec started.
        bInitSucc = true;
        final int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        new StringBuilder().append("MediaCode start succeed...width=").append(width).append(" height = ").append(height);
        return true;
    }

    public boolean isRunning(){
        return bInitSucc;
    }

    /**
     * 停止解码器并释放资源
     */
    public synchronized void stop() {
        if(!bInitSucc) return;
        // Cleared first, so decodeFrame calls that check it from now on return early.
        bInitSucc = false;
        if (mCodec != null) {
            try {
                // flush, stop and release must run in this order. An exception skips the rest, but
                // release still runs and mCodec is still nulled.
                mCodec.flush();
                mCodec.stop();
            }catch (Exception e){
                new StringBuilder().append("解码器释放异常:").append(e);
            } finally {
                mCodec.release();
            }
            mCodec = null;
        }
    }

    public void decodeFrame(byte[] data){
        if(!bInitSucc){
            return;
        }
        try{
            // Waits up to 20 ms (20 * 1000 microseconds) for a free input buffer; if none frees
            // up, inIndex is negative and this frame is dropped.
            int inIndex =  mCodec.dequeueInputBuffer(20 * 1000L);
            if (inIndex >= 0) {
                ByteBuffer inputBuffer = mCodec.getInputBuffer(inIndex);
                if(inputBuffer != null) {
                    inputBuffer.clear();
                    // A frame larger than the buffer's capacity makes put throw; the catch below
                    // then skips queueing that buffer.
                    inputBuffer.put(data, 0, data.length);
                }
                // Queued with presentation time 0 and no flags, even when getInputBuffer returned
                // null.
                mCodec.queueInputBuffer(inIndex, 0, data.length,0, 0);
            }
        }catch (Exception e){
            new StringBuilder().append("解码器输入异常:").append(e);
        }

        MediaCodec.BufferInfo info = bufferInfo;
        try {
            // At most one output buffer is drained per input frame, waiting up to 20 ms; negative
            // results such as try-again or format-changed are ignored.
            int outIndex = mCodec.dequeueOutputBuffer(info, 20 * 1000L);
            if (outIndex >= 0) {
                mCodec.releaseOutputBuffer(outIndex, true);
            }
        }catch (Exception e){
            new StringBuilder().append("解码器输出异常:").append(e);
        }
    }


    // 判断硬解器是否可用且支持指定分辨率
    public static boolean supportsFormat(MediaCodecInfo info, MediaFormat format) {
        // 获取支持的宽度和高度范围
        Range<Integer> supportedWidths = info.getCapabilitiesForType(info.getSupportedTypes()[0]).getVideoCapabilities().getSupportedWidths();
        Range<Integer> supportedHeights = info.getCapabilitiesForType(info.getSupportedTypes()[0]).getVideoCapabilities().getSupportedHeights();
        new StringBuilder().append("Name = ").append(info.getName())
                .append(" SupportedTypes = ").append(Arrays.toString(info.getSupportedTypes()))
                .append(" SupportedWidths = ").append(supportedWidths)
                .append(" SupportedHeights = ").append(supportedHeights);

        // 获取需要解码的视频的宽度和高度
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);

        // Both dimensions must fit their ranges; either one outside makes start look for a
        // fallback.
        return supportedWidths.contains(width) && supportedHeights.contains(height);
    }

    // 判断解码器名称是否为 H264 解码器
    public static boolean isH264Decoder(String name) {
        // Plain case-sensitive substring tests, so a name that spells the codec "avc" rather than
        // "h264" does not match.
        return name.contains("decoder") && name.contains("h264");
    }

    // 判断解码器名称是否为 HEVC 解码器
    public static boolean isHevcDecoder(String name) {
        return name.contains("decoder") && name.contains("hevc");
    }


    //寻找支持的硬解器name
    public static String findDecoderName(boolean isH264, MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        String codecName = "";
        // ALL_CODECS also lists encoders; the name filter keeps only names containing "decoder".
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecInfos = mcl.getCodecInfos();
        // The first matching codec in list order wins; later matches are never examined.
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (isH264 ? MediaCodecDecoder.isH264Decoder(codecInfo.getName()) : MediaCodecDecoder.isHevcDecoder(codecInfo.getName())) {
                Range<Integer> supportedWidths = codecInfo.getCapabilitiesForType(codecInfo.getSupportedTypes()[0]).getVideoCapabilities().getSupportedWidths();
                Range<Integer> supportedHeights = codecInfo.getCapabilitiesForType(codecInfo.getSupportedTypes()[0]).getVideoCapabilities().getSupportedHeights();
                new StringBuilder().append("Name = ").append(codecInfo.getName())
                .append(" SupportedTypes = ").append(Arrays.toString(codecInfo.getSupportedTypes()))
                .append(" SupportedWidths = ").append(supportedWidths)
                .append(" SupportedHeights = ").append(supportedHeights);
                if (supportedWidths.contains(width) && supportedHeights.contains(height)) {
                    codecName = codecInfo.getName();
                    break;
                }
            }
        }
        // Stays empty when no decoder name matches or none covers both dimensions.
        return codecName;
    }
}
