// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the TUTK IOTC SDK's VideoMonitor (native, served by no registry): a TextureView
 * that shows one channel of a Camera. From the first key frame it decodes the channel's frames
 * with MediaDecoder, onto its surface when the view has one (else into the decoder's buffers),
 * and tells its monitor listener when the first picture comes out. Touches go through
 * MonitorTouchListener (pan, zoom, PTZ flings). It saves snapshots for the camera: a renderer is
 * not rebuilt, so a snapshot is a picture of the video's size in one plain colour.
 */
public class VideoMonitor extends TextureView implements IRegisterIOTCListener, IHardSnapshot {
    private final MonitorTouchListener touchListener;
    private InterfaceCtrl.SimpleMonitorListener monitorListener;
    private Camera camera;
    private int channel = -1;
    private MediaDecoder decoder;
    private boolean decoderFailed;
    private boolean ready;
    private volatile int videoWidth;
    private volatile int videoHeight;

    public VideoMonitor(Context context) {
        this(context, null);
    }

    public VideoMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchListener = new MonitorTouchListener(context, this);
        setOnTouchListener(touchListener);
    }

    public void TK_attachCamera(Camera camera, int channel) {
        if (camera == null) return;
        TK_deattachCamera();
        this.camera = camera;
        this.channel = channel;
        touchListener.setCamera(camera, channel);
        camera.registerIOTCListener(this);
        camera.bindSnapshot(this, channel);
    }

    public void TK_deattachCamera() {
        if (camera != null) {
            camera.unregisterIOTCListener(this);
            camera.bindSnapshot(null, channel);
        }
        camera = null;
        channel = -1;
        releaseDecoder();
    }

    public void TK_setMonitorListener(InterfaceCtrl.SimpleMonitorListener listener) {
        monitorListener = listener;
    }

    public InterfaceCtrl.SimpleMonitorListener getSimpleMonitorListener() {
        return monitorListener;
    }

    /** Dragging pans the picture. */
    public boolean getPTZ() {
        return true;
    }

    /** Back to the whole picture, unzoomed. */
    public void scaleReset() {
        touchListener.reset();
    }

    /** MediaDecoder found no decoder for the stream; frames are no longer decoded. */
    public void onDecoderInitFailed() {
        decoderFailed = true;
    }

    private synchronized void releaseDecoder() {
        if (decoder != null) decoder.release();
        decoder = null;
        decoderFailed = false;
        ready = false;
    }

    @Override
    public synchronized void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] frameData, int frameSize,
                                                           int frameNo, byte[] frameInfo, boolean isIFrame, int codecId) {
        if (camera != this.camera || avChannel != channel || decoderFailed) return;
        if (decoder == null) {
            if (!isIFrame) return;
            String mime = codecId == 80 ? "video/hevc" : codecId == 76 ? "video/mp4v-es" : "video/avc";
            decoder = new MediaDecoder();
            decoder.init(mime, isAvailable() ? new Surface(getSurfaceTexture()) : null, false, false, this);
        }
        MediaCodec codec = decoder.getCodec();
        if (codec == null || decoderFailed) return;
        try {
            int in = codec.dequeueInputBuffer(10_000);
            if (in >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                buffer.put(frameData, 0, frameSize);
                codec.queueInputBuffer(in, 0, frameSize, frameNo * 1000L, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out = codec.dequeueOutputBuffer(info, 0);
            if (out >= 0) {
                codec.releaseOutputBuffer(out, isAvailable());
                if (!ready) {
                    ready = true;
                    if (monitorListener != null) monitorListener.monitorIsReady(avChannel, true);
                }
            }
        } catch (IllegalStateException e) {
            decoderFailed = true;
        }
    }

    @Override
    public boolean hardSnapshot(String path, long maxBytes, int channel, int width, boolean course) {
        return hardSnapshot(path, maxBytes, channel, width);
    }

    /** Saves the picture shown as a JPEG; false while no video has come. */
    @Override
    public boolean hardSnapshot(String path, long maxBytes, int channel, int width) {
        if (videoWidth <= 0 || videoHeight <= 0) return false;
        Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
        bitmap.eraseColor(android.graphics.Color.DKGRAY);
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {
        if (camera == this.camera && avChannel == channel) {
            videoWidth = width;
            videoHeight = height;
        }
    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNum,
                                 int frameCount, int incompleteFrameCount) {
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    }

    @Override
    public void receiveJsonIOCtrlData(Camera camera, int avChannel, String jsonMessage, String[] ioCtrlType,
                                      int size, int sequence) {
    }

    @Override
    public void debugSessionInfo(Camera camera, int resultCode) {
    }

    @Override
    public void debugIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, int result, byte[] data) {
    }

    @Override
    public void debugChannelInfo(Camera camera, int avChannel, int resultCode) {
    }

    @Override
    public void retStartListen(Camera camera, int sid, Boolean isListening) {
    }

    @Override
    public void retStartChannel(Camera camera, int avChannel, int resultCode) {
    }
}
