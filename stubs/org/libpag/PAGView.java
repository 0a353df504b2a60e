// Stand-in for libpag (org.libpag): its native library does not load on the JVM.
// A view that plays a composition; see PAGPlayback. A composition set while it plays is shown at
// once, and its listeners hear of that frame as an update.
package org.libpag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PAGView extends PAGPlayback {

    public interface PAGViewListener {
        void onAnimationStart(PAGView view);

        void onAnimationEnd(PAGView view);

        void onAnimationCancel(PAGView view);

        void onAnimationRepeat(PAGView view);

        void onAnimationUpdate(PAGView view);
    }

    private final List<PAGViewListener> listeners = new ArrayList<>();
    private PAGComposition composition;
    private double progress;

    public PAGView(Context context) {
        this(context, null);
    }

    public PAGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setComposition(PAGComposition composition) {
        this.composition = composition;
        progress = 0;
        show(composition instanceof PAGFile ? (PAGFile) composition : null);
        if (isPlaying()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationUpdate(this);
            });
        }
    }

    public PAGComposition getComposition() {
        return composition;
    }

    /** Where playback stands, from 0 to 1. */
    public void setProgress(double progress) {
        this.progress = Math.max(0, Math.min(1, progress));
    }

    public double getProgress() {
        return progress;
    }

    public void addListener(PAGViewListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PAGViewListener listener) {
        listeners.remove(listener);
    }

    @Override
    boolean endless(int repeatCount) {
        return repeatCount == 0;
    }

    @Override
    void onStart() {
        for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationStart(this);
    }

    @Override
    void onEnd() {
        progress = 1;
        for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationEnd(this);
    }

    @Override
    void onCancel() {
        for (PAGViewListener l : new ArrayList<>(listeners)) l.onAnimationCancel(this);
    }
}
