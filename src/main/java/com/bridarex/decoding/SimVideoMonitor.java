/*
 * Polls a VideoMonitorDrag for its first non-black frame. While the view is attached, a
 * single-thread scheduler fires tick every 500 ms, and tick hands checkFrame to a shared
 * TaskExecutor. Once getBitmap returns a bitmap that BitmapUtil does not judge black, checkFrame
 * posts onFrameReady to the main thread. onFrameReady notifies the SurfaceRenderListener and stops
 * the polling, and detaching from the window also stops it.
 */
package com.bridarex.decoding;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import logging.Logger;

import com.bridarex.baselib.util.BitmapUtil;
import com.bridarex.baselib.util.TaskExecutor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SimVideoMonitor extends VideoMonitorDrag {


    /**
     * Static, so one executor is shared by every instance, and onDetachedFromWindow shuts it down.
     */
    public static final TaskExecutor throttle = new TaskExecutor(5, 5, 1000L);
    public ScheduledExecutorService scheduler;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SimVideoMonitor(Context context) {
        super(context);
    }

    public SimVideoMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.log("IOTCamera", "VideoMonitor onAttachedToWindow...");
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // A new scheduler is made on each attach, and its first check runs 1 ms later.
        scheduler.scheduleAtFixedRate(this::tick, 1, 500, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.log("IOTCamera", "VideoMonitor onDetachedFromWindow...");
        if (throttle != null) {
            throttle.shutdown();
        }
        stopScheduler();
    }

    /**
     * 有图像了，通知业务层
     */
    public final void onFrameReady() {
        if (renderListener != null) {
            renderListener.start();
        }
        stopScheduler();
    }

    public final void checkFrame() {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            boolean isBlack = BitmapUtil.isBlackBitmap(bitmap);
            if (!isBlack) {
                Logger.log("IOTCamera", "出图");
                // checkFrame runs on an executor thread, so posting moves the listener call and
                // the scheduler shutdown onto the main thread.
                mainHandler.post(this::onFrameReady);
            } else {
                Logger.log("IOTCamera", "没有出图");
            }
        } else {
            Logger.log("IOTCamera", "没有出图222222222");
        }
    }

    public SurfaceRenderListener renderListener;

    public interface SurfaceRenderListener {
        void start();
    }

    public void setOnSurfaceRenderListener(SurfaceRenderListener listener) {
        this.renderListener = listener;
    }

    public final void tick() {
        throttle.execute(this::checkFrame);
    }

    public final void stopScheduler() {
        if (scheduler != null && !scheduler.isShutdown()) {
            // Under the executor's default policy, shutdown cancels the periodic task's future
            // runs. The null check covers a call made before any attach.
            scheduler.shutdown();
        }
    }
}
