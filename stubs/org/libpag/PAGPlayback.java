// Stand-in for libpag (org.libpag): its native library does not load on the JVM.
// What PAGView and PAGImageView share: the shown picture and the play state. A play with a
// finite repeat count ends at once (the stand-in has no frames to step through); with an
// endless one it stays playing until paused or stopped.
package org.libpag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

abstract class PAGPlayback extends View {
    private Bitmap picture;
    private boolean playing;
    private int repeatCount;

    PAGPlayback(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The repeat count meaning endless: 0 for PAGView, 0 or less for PAGImageView. */
    abstract boolean endless(int repeatCount);

    abstract void onStart();

    abstract void onEnd();

    abstract void onCancel();

    void show(PAGFile file) {
        picture = file == null ? null : file.picture();
        requestLayout();
        invalidate();
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        if (playing) return;
        playing = true;
        onStart();
        if (!endless(repeatCount)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!playing) return;
                playing = false;
                onEnd();
            });
        }
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        if (!playing) return;
        playing = false;
        onCancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = picture == null ? 0 : picture.getWidth();
        int h = picture == null ? 0 : picture.getHeight();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (picture == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min((float) getWidth() / picture.getWidth(), (float) getHeight() / picture.getHeight());
        int w = (int) (picture.getWidth() * scale), h = (int) (picture.getHeight() * scale);
        int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
        canvas.drawBitmap(picture, null, new Rect(left, top, left + w, top + h), null);
    }
}
