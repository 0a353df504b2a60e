// Stand-in for libpag (org.libpag): its native library does not load on the JVM.
// A view that plays a PAG file given by path; see PAGPlayback.
package org.libpag;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PAGImageView extends PAGPlayback {

    public interface PAGImageViewListener {
        void onAnimationStart(PAGImageView view);

        void onAnimationEnd(PAGImageView view);

        void onAnimationCancel(PAGImageView view);

        void onAnimationRepeat(PAGImageView view);

        void onAnimationUpdate(PAGImageView view);
    }

    private final List<PAGImageViewListener> listeners = new ArrayList<>();
    private String path;

    public PAGImageView(Context context) {
        this(context, null);
    }

    public PAGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads a file path or "assets://" path; false when it can't be read. */
    public boolean setPath(String path) {
        this.path = path;
        PAGFile file = PAGFile.load(getContext(), path);
        show(file);
        return file != null;
    }

    public String getPath() {
        return path;
    }

    public void addListener(PAGImageViewListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PAGImageViewListener listener) {
        listeners.remove(listener);
    }

    @Override
    boolean endless(int repeatCount) {
        return repeatCount <= 0;
    }

    @Override
    void onStart() {
        for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationStart(this);
    }

    @Override
    void onEnd() {
        for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationEnd(this);
    }

    @Override
    void onCancel() {
        for (PAGImageViewListener l : new ArrayList<>(listeners)) l.onAnimationCancel(this);
    }
}
