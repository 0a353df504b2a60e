/*
 * Renders a camera stream on a zoomable TextureView. Attaching a StreamClient and channel binds
 * the view to that channel, prepares the channel, and starts video and audio decode threads on an
 * executor. Detaching interrupts those threads and removes them. A SurfaceTexture listener,
 * installed when the view reaches a window, keeps videoSurface, surfaceReady and running in step
 * with the texture's life and counts texture updates so it can tell a SurfaceRenderListener when
 * output starts. The attached flag turns repeated attach or detach calls into no-ops until the
 * opposite call is made.
 */
package com.bridarex.simtutk.widget;

import codec.VideoFormatHelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import app.camera.CameraChannel;
import app.camera.stream.DecodeAudioThread;
import app.camera.stream.StreamClient;
import app.camera.stream.VideoDecodeThread;

import com.bridarex.baselib.util.TaskExecutor;
import logging.Logger;

import com.bridarex.simtutk.R;
import com.bridarex.tencent_iot.view.ZoomTextureView;

public class SVideoMonitor extends ZoomTextureView {

    public DecodeAudioThread audioThread;
    public StreamClient camera;
    public int cameraChannel;
    /**
     * Reset to 0 on attach and on detach, and incremented on each texture update.
     */
    public int frameCount;

    public final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            Logger.log("IOTCamera", "VideoMonitor onSurfaceTextureAvailable...");
            // Releases the previous Surface before wrapping the new texture, so a texture swap
            // does not leave the old Surface held.
            if (getVideoSurface() != null) {
                getVideoSurface().release();
            }
            setVideoSurface(SVideoMonitor.this, new Surface(texture));
            setSurfaceReady(SVideoMonitor.this, true);
            // This sets running even when no camera is attached, and destroy clears it while
            // attached stays true, so running and attached can differ.
            setRunning(SVideoMonitor.this, true);
        }

        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            Logger.log("IOTCamera", "VideoMonitor onSurfaceTextureDestroyed...");
            setSurfaceReady(SVideoMonitor.this, false);
            setRunning(SVideoMonitor.this, false);
            // Returning true lets the TextureView release the SurfaceTexture.
            return true;
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            // The count is checked before it is incremented, so start() first fires on the third
            // update (counts 0 and 1 fail the test, 2 passes) and again on every update after
            // that.
            if (getFrameCount(SVideoMonitor.this) > 1 && getRenderListener(SVideoMonitor.this) != null) {
                getRenderListener(SVideoMonitor.this).start();
            }
            setFrameCount(SVideoMonitor.this, getFrameCount(SVideoMonitor.this) + 1);
        }
    };

    public SurfaceRenderListener renderListener;

    public boolean running;
    public boolean surfaceReady;
    /**
     * Guards attachCameraInternal and detachCamera, so each one does its work only from the
     * opposite state.
     */
    public boolean attached;

    /**
     * Runs the video and audio decode threads. It is created once per view and reused across
     * attach cycles.
     */
    public final TaskExecutor taskExecutor;

    public int videoHeight;
    public VideoDecodeThread videoThread;
    public int videoRotation;
    public Surface videoSurface;
    public int videoWidth;


    public SVideoMonitor(Context context) {
        this(context, null);
    }

    public SVideoMonitor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SVideoMonitor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceReady = false;
        running = false;
        videoRotation = 0;
        // These defaults are overridden by readStyledAttributes from XML attributes, except in
        // edit mode, where that read is skipped.
        videoWidth = 1920;
        videoHeight = 1080;
        taskExecutor = new TaskExecutor(2, 2, 10000l);
        readStyledAttributes(context, attrs);
    }

    public void attachCamera(StreamClient camera, int cameraChannel) {
        attachCameraInternal(camera, cameraChannel, false);
    }

    /**
     * The flag goes unchanged to VideoDecodeThread, and attachCamera(camera, channel) passes
     * false.
     */
    public void attachCameraInternal(StreamClient camera, int cameraChannel, boolean flag) {
        if (!attached) {
            Logger.log("IOTCamera", "VideoMonitor attachCamera...");
            frameCount = 0;
            this.cameraChannel = cameraChannel;
            this.camera = camera;
            running = true;
            // A null camera or a negative channel skips the binding, but the decode threads below
            // are still created and started.
            if (camera != null && cameraChannel >= 0) {
                camera.setTextureView(this, cameraChannel);
                CameraChannel channel = this.camera.getChannel(cameraChannel);
                if (channel != null) {
                    channel.prepareStart();
                }
            }
            // VideoFormatHelper.format is static, so the most recent attach in the process decides
            // its value.
            VideoFormatHelper.format = VideoFormatHelper.createFormat(videoWidth, videoHeight, false);
            // The thread takes the current width and height. It reports decode failures to
            // notifyRenderError, which forwards them to the render listener's error().
            videoThread = new VideoDecodeThread(this, videoWidth, videoHeight, flag, failed -> notifyRenderError(failed));
            audioThread = new DecodeAudioThread(this);
            taskExecutor.execute(videoThread);
            taskExecutor.execute(audioThread);
            // Set only after both threads have been submitted.
            attached = true;
        }
    }

    public void detachCamera() {
        if (attached) {
            Logger.log("IOTCamera", "VideoMonitor detachCamera...");
            frameCount = 0;
            if (camera != null && cameraChannel >= 0) {
                CameraChannel channel = this.camera.getChannel(cameraChannel);
                if (channel != null) {
                    channel.start4();
                }
            }
            // Cleared before the threads are interrupted.
            running = false;
            if (videoThread != null) {
                // Each thread is both interrupted and removed from the executor.
                videoThread.interrupt();
                taskExecutor.remove(videoThread);
            }
            if (audioThread != null) {
                audioThread.interrupt();
                taskExecutor.remove(audioThread);
            }
            attached = false;
        }
    }

    public final void readStyledAttributes(Context context, AttributeSet attrs) {
        // In layout preview the styleable read is skipped, and the constructor defaults stay.
        if (!isInEditMode()) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SVideoMonitor);
            videoRotation = typedArray.getInt(R.styleable.SVideoMonitor_svm_video_rotation, 0);
            videoWidth = typedArray.getInt(R.styleable.SVideoMonitor_svm_video_width, 1920);
            videoHeight = typedArray.getInt(R.styleable.SVideoMonitor_svm_video_height, 1080);
            // Once recycled, the TypedArray must not be read again.
            typedArray.recycle();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }

    public final Object notifyRenderError(Boolean b) {
        if (renderListener != null) {
            renderListener.error();
        }
        return null;
    }

    public CameraChannel getAVChannel() {
        // Null when no camera is set. Otherwise it is whatever the camera returns for the stored
        // channel.
        return camera != null ? camera.getChannel(cameraChannel) : null;
    }

    public StreamClient getCamera() {
        return camera;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoRotation() {
        return videoRotation;
    }

    public Surface getVideoSurface() {
        return videoSurface;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.log("IOTCamera", "VideoMonitor onAttachedToWindow...");
        // The listener is installed here rather than in the constructor, so surface callbacks
        // begin once the view is on a window.
        setSurfaceTextureListener(surfaceListener);
    }

    public void setOnSurfaceRenderListener(SurfaceRenderListener listener) {
        renderListener = listener;
    }

    public void setSurfaceCreated(boolean flag) {
        surfaceReady = flag;
    }

    public void setVideoHeight(int videoHeight) {
        // Updates a live video thread as well as the field, so the new size applies now and to the
        // next attach.
        if (videoThread != null) {
            videoThread.setHeight(videoHeight);
        }
        this.videoHeight = videoHeight;
    }

    public void setVideoRotation(int videoRotation) {
        this.videoRotation = videoRotation;
    }

    public void setVideoWidth(int videoWidth) {
        if (videoThread != null) {
            videoThread.setWidth(videoWidth);
        }
        this.videoWidth = videoWidth;
    }

    /**
     * These static accessors let the anonymous surface listener read and write this monitor's
     * fields.
     */
    public static void setVideoSurface(SVideoMonitor monitor, Surface surface) {
        monitor.videoSurface = surface;
    }

    public static void setSurfaceReady(SVideoMonitor monitor, boolean value) {
        monitor.surfaceReady = value;
    }

    public static void setRunning(SVideoMonitor monitor, boolean value) {
        monitor.running = value;
    }

    public static int getFrameCount(SVideoMonitor monitor) {
        return monitor.frameCount;
    }

    public static void setFrameCount(SVideoMonitor monitor, int value) {
        monitor.frameCount = value;
    }

    public static SurfaceRenderListener getRenderListener(SVideoMonitor monitor) {
        return monitor.renderListener;
    }

    // babypro2's live tab names attach and detach startShow and stopShow.
    public void startShow(StreamClient camera, int cameraChannel) {
        attachCamera(camera, cameraChannel);
    }

    public void stopShow() {
        detachCamera();
    }

    public void attachCamera(StreamClient camera, int cameraChannel, boolean flag) {
        attachCameraInternal(camera, cameraChannel, flag);
    }

    public void startRender(StreamClient camera, int cameraChannel, boolean flag) {
        // Same as attachCamera with a flag, since both go through attachCameraInternal.
        attachCameraInternal(camera, cameraChannel, flag);
    }

    public void stopRender() {
        detachCamera();
    }

    public boolean isCameraAttached() {
        return attached;
    }

    /**
     * error() receives decode failures reported by VideoDecodeThread, and start() fires on each
     * texture update from the third onward.
     */
    public interface SurfaceRenderListener {
        void error();

        void start();
    }
}
