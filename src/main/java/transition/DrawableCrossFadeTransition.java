/*
 * Stacks the drawable now on the TransitionView and the new one in a TransitionDrawable, starts
 * it, and installs it on the view; DrawableCrossFadeFactory keeps one shared instance.
 */
package transition;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * An animation that cross-fades from the drawable currently shown by the adapter (if any) to the
 * given drawable.
 */
public class DrawableCrossFadeTransition implements Transition<Drawable> {

    public final int duration;
    public final boolean crossFadeEnabled;

    public DrawableCrossFadeTransition(int duration, boolean crossFadeEnabled) {
        this.duration = duration;
        this.crossFadeEnabled = crossFadeEnabled;
    }

    @Override
    public boolean transition(Drawable current, TransitionView adapter) {
        Drawable previous = adapter.getCurrentDrawable();
        if (previous == null) {
            // A transparent layer stands in when nothing is shown yet, so a first image still
            // fades in from an empty layer.
            previous = new ColorDrawable(Color.TRANSPARENT);
        }

        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{previous, current});
        // When enabled, the TransitionDrawable also fades the previous layer out; otherwise the
        // new layer only fades in over it.
        transitionDrawable.setCrossFadeEnabled(crossFadeEnabled);
        transitionDrawable.startTransition(duration);

        adapter.setDrawable(transitionDrawable);

        return true;
    }
}
