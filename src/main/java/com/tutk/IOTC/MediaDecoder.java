/*
 * Creates, configures and tears down a video MediaCodec decoder for a given MIME type. init
 * prefers the first non-encoder codec in the platform codec list that lists the MIME type and
 * falls back to createDecoderByType. It then configures a fixed 1080x720, 30 fps format that
 * either renders onto a Surface or emits YUV420 semi-planar buffers. Creation and configuration
 * failures are reported to the VideoMonitor through onDecoderInitFailed. Callers reach the running
 * codec through getCodec and end it with release.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import com.tutk.utils.LogUtils;

import java.io.IOException;

public class MediaDecoder {
	private final String TAG = "MediaDecode";

	private MediaCodec codec;

	public MediaCodec getCodec() {
		return codec;
	}

	/**
	 * Stops before releasing. Nulling codec makes repeated calls do nothing, but if
	 * release throws, codec keeps its reference.
	 */
	public synchronized void release() {
		try {
			if (null != codec) {
				try {
					codec.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				codec.release();
				codec = null;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * These fixed values go to createVideoFormat; the decoder is configured with them whatever the
	 * stream's actual size.
	 */
	private final int WIDTH = 1080;
	private final int HEIGHT = 720;
	private final int FRAME_RATE = 30;

	public void init(String MIME_TYPE, Surface surface, boolean getYuv, boolean getRGB, VideoMonitor videoMonitor) {
		LogUtils.I(TAG, "init");

		try {
			MediaCodecInfo codecInfo = findDecoderInfo(MIME_TYPE);
			if (null != codecInfo) {
				codec = MediaCodec.createByCodecName(codecInfo.getName());
			} else {
				codec = MediaCodec.createDecoderByType(MIME_TYPE);
			}

		} catch (IOException e) {

			e.printStackTrace();
			LogUtils.E(TAG, "Init Exception " + e.getMessage());
		}
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, WIDTH, HEIGHT);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);

		// For RGB or YUV output the surface is dropped, so decoded frames stay in the codec's
		// output buffers as YUV420 semi-planar. With neither flag set, frames render straight to
		// the surface.
		if (getRGB) {
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			LogUtils.I(TAG, "获取rgb数据");
			surface = null;
		} else if (getYuv == false) {
			LogUtils.I(TAG, "直接显示");
		} else {
			// 表明是要获取yuv数据
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			LogUtils.I(TAG, "获取yuv数据");
			surface = null;
		}

		try {
			// codec stays null when creation threw, and that case is reported as an init failure
			// instead of being configured.
			if (null != codec) {
				codec.configure(format, surface, null, 0);
				codec.start();
			}else
			{
				if( videoMonitor != null)
					videoMonitor.onDecoderInitFailed();
			}
		} catch (IllegalStateException | IllegalArgumentException e) {
			LogUtils.E(TAG, "MediaCodec configure error, videoMonitor = "+videoMonitor);
			if( videoMonitor != null)
					videoMonitor.onDecoderInitFailed();
		}

	}

	private MediaCodecInfo findDecoderInfo(String MIME_TYPE) {
		MediaCodecInfo codecInfo = null;
		final int numCodecs = MediaCodecList.getCodecCount();

		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

			if (info.isEncoder()) {
				continue;
			}

			String[] types = info.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				// The match ignores case, and the scan stops at the first decoder found in list
				// order.
				if (types[j].equalsIgnoreCase(MIME_TYPE)) {
					LogUtils.I(TAG, "解码器名称：" + info.getName());
					codecInfo = info;
					break;
				}
			}

			if (codecInfo != null)
				break;

		}
		return codecInfo;

	}

}
