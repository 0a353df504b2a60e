/*
 * Plays a frame animation from an array resource of drawable ids on an ImageView. A Handler
 * reposts one Runnable every frameDelay ms, and that Runnable shows the next id in a loop. Each
 * frame is decoded into one reused Bitmap through inBitmap to avoid a fresh allocation per frame.
 * If a decode fails, the reused bitmap is dropped and that frame and every later one load through
 * Glide. Call createFrameAnim, then start, then stop, on the thread that owns the Handler's
 * looper.
 */
package com.bridarex.baselib.util;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bridarex.baselib.base.BaseApplication;

import java.lang.ref.SoftReference;

public class FrameAnimLoader {
    public int frameArrayResId;
    public int frameDuration;
    /**
     * This field sits on the loader, not on the player, so every player made by one loader writes
     * to it. start replaces it, and stop removes whichever Runnable it holds at that moment.
     */
    public Runnable frameRunnable;


    /**
     * frameDuration works as frames per second: the player's delay is 1000 / frameDuration. For
     * example, 25 gives 40 ms and 12 gives 83 ms, while 0 throws ArithmeticException.
     */
    public FrameAnimLoader(int frameArrayResId, int frameDuration) {
        this.frameArrayResId = frameArrayResId;
        this.frameDuration = frameDuration;
    }

    public class FrameAnimPlayer {
        public boolean running;
        public boolean scheduled;
        public final int[] frameIds;
        public int frameIndex;
        public final int frameDelay;
        public final Handler handler;
        public Bitmap bitmap;
        public final BitmapFactory.Options decodeOptions;
        public final AppCompatActivity activity;
        public final SoftReference<ImageView> imageRef;

        /**
         * Shows the first frame at once, then builds an empty bitmap with that frame's size and
         * config for later decodes to reuse. frameIds must not be empty, and the first frame must
         * resolve to a BitmapDrawable, or the cast fails.
         */
        public FrameAnimPlayer(AppCompatActivity activity, ImageView imageView, int[] frameIds, int duration) {
            this.activity = activity;
            this.handler = new Handler();
            this.frameIds = frameIds;
            // Starting at -1 makes the first advanceFrame call return index 0.
            this.frameIndex = -1;
            this.imageRef = new SoftReference<>(imageView);
            this.running = false;
            this.scheduled = false;
            this.frameDelay = 1000 / duration;

            imageView.setImageResource(frameIds[0]);
            Bitmap drawable = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            this.bitmap = Bitmap.createBitmap(drawable.getWidth(), drawable.getHeight(), drawable.getConfig());
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inBitmap = bitmap;
            decodeOptions.inMutable = true;
            decodeOptions.inSampleSize = 1;
        }

        public void setOnAnimStopListener(OnAnimStopListener listener) {
            // the listener is not kept
        }

        public final int advanceFrame() {
            // Wraps around the array: with 3 frames the index runs 0, 1, 2, 0, 1, and so on.
            if (++frameIndex >= frameIds.length) {
                frameIndex = 0;
            }
            return frameIds[frameIndex];
        }

        public synchronized void start() {
            // running is set before the scheduled check. A start that arrives while a chain is
            // already queued just keeps that chain alive instead of starting a second one.
            this.running = true;

            if (scheduled) {
                return;
            }

            frameRunnable = new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = imageRef.get();
                    if (!running || imageView == null) {
                        scheduled = false;
                        return;
                    }

                    // The next frame is posted before this one is drawn. The loop therefore keeps
                    // ticking while the view is hidden, skipping the draw and leaving the frame
                    // index where it is until the view shows again.
                    scheduled = true;
                    handler.postDelayed(this, frameDelay);

                    if (!imageView.isShown()) {
                        return;
                    }

                    int frameId = advanceFrame();
                    if (null != bitmap) {
                        Bitmap resource = null;
                        try {
                            resource = BitmapFactory.decodeResource(imageView.getResources(), frameId, decodeOptions);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (resource != null) {
                            imageView.setImageBitmap(resource);
                        } else {
                            // Once a decode fails, the shared bitmap is recycled and set to null.
                            // From then on every frame takes the Glide branch below, for as long
                            // as the player lives.
                            GlideImageLoader.loadImageSimple(activity, frameId, imageView);
                            bitmap.recycle();
                            bitmap = null;
                        }
                    } else {
                        GlideImageLoader.loadImageSimple(activity, frameId, imageView);
                    }
                }
            };

            handler.post(frameRunnable);
        }

        public synchronized void stop() {
            this.running = false;
            // Removing the callback stops a pending frame, and clearing running makes a run that
            // is already executing return without reposting.
            handler.removeCallbacks(frameRunnable);
            this.scheduled = false;
        }
    }

    public FrameAnimPlayer createFrameAnim(AppCompatActivity activity, ImageView imageView) {
        return new FrameAnimPlayer(activity, imageView, loadFrameIds(frameArrayResId), frameDuration);
    }

    /**
     * Reads every entry of the typed array as a resource id, and an entry that is not a resource
     * becomes 0. The array is recycled once copied.
     */
    public final int[] loadFrameIds(int frameArrayId) {
        Resources resources = BaseApplication.getContext().getResources();

        TypedArray frameArray = resources.obtainTypedArray(frameArrayId);
        int[] frameIds = new int[frameArray.length()];
        for (int i = 0; i < frameIds.length; i++) {
            frameIds[i] = frameArray.getResourceId(i, 0);
        }
        frameArray.recycle();
        return frameIds;
    }


    public interface OnAnimStopListener {

    }
}
