/*
 * Wraps an Android AudioTrack with a FIFO of AudioFrame objects and a running count of the bytes
 * queued. Producers call queueFrame, a playback side drains with pollFrame, and clearFrames
 * empties both the list and the count. All three lock on the track itself, so the count stays in
 * step with the list. The constructor records rate, channels and bit depth so that
 * getBufferedSeconds can turn that count into playback time.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.LinkedList;

public class BufferedAudioTrack extends AudioTrack {
	private final String TAG = BufferedAudioTrack.class.getSimpleName();
	private int audioFormat = 0;
	private int channelCount = 0;
	private int sampleRate = 0;
	private int kbytesPerSecond = 0;
	private volatile LinkedList<AudioFrame> pendingFrames;
	
	private int bufferedBytes = 0;
	
	/**
	 * Pairs a byte array with the number of valid bytes in it; the buffered total tracks that
	 * count, not data.length.
	 */
	public static class AudioFrame {
		private byte[] data;
		private int size;
		
		public AudioFrame(byte[] in, int size) {
			data = in;
			this.size = size;
		}
		
		public static int sizeOf(AudioFrame frame) {
			return frame.size;
		}
		
		public int getSize() {
			return size;
		}
		
		public byte[] getData() {
			return data;
		}
	}

	public BufferedAudioTrack(int streamType, int sampleRateInHz,
			int channelConfig, int audioFormat, int bufferSizeInBytes,
			int mode) {
		super(streamType, sampleRateInHz, channelConfig, audioFormat,
				bufferSizeInBytes, mode);
		pendingFrames = new LinkedList<AudioFrame>();
		configureFormat(channelConfig, audioFormat, sampleRateInHz);
	}
	
	private void configureFormat(int channelConfig, int audioFormat, int sampleRateInHz) {
		
		sampleRate = sampleRateInHz;
		if(channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
			channelCount = 2;
		}
		else
		{
			channelCount = 1;
		}
		
		if( audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
			this.audioFormat = 8;
		}
		else {
			this.audioFormat = 16;
		}
		// Rate times bit depth times channel count, divided by 1024; e.g. 8000 Hz, 16-bit, mono
		// gives 128000 / 1024 = 125.
		kbytesPerSecond = (sampleRate * this.audioFormat * channelCount) / 1024;
	}
	
	public int getBufferedSeconds() {
		// E.g. 8000 Hz mono 16-bit is 16000 bytes per second, so 40000 buffered bytes report 2.
		int bytesPerSecond = sampleRate * channelCount * (this.audioFormat / 8);
		if(bytesPerSecond != 0) {
			// Uses integer division, and returns 0 when the rate is 0.
			return bufferedBytes / bytesPerSecond;
		}
		return 0;
	}
	
	public int getKbytesPerSecond() {
		return kbytesPerSecond;
	}
	
	public AudioFrame pollFrame() {
		AudioFrame frame = null;
		
		synchronized (this) {
			if (pendingFrames.size() == 0)
				return null;
			
			frame = pendingFrames.pollFirst();
			if (frame != null) {
				bufferedBytes -= AudioFrame.sizeOf(frame);
				
				if (bufferedBytes < 0) {
					bufferedBytes = 0;
				}
			}
		}
		
		return frame;
	}

	@Override
	public int getAudioFormat() {
		return this.audioFormat;
	}
	
	public synchronized void clearFrames() {
		pendingFrames.clear();
		bufferedBytes = 0;
	}
	
	public synchronized void queueFrame(AudioFrame in) {
		
		pendingFrames.add(in);
		bufferedBytes += AudioFrame.sizeOf(in);
	}
	
}
