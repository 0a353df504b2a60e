package transition;

import android.graphics.drawable.Drawable;

/**
 * An interface for animating between the drawable currently shown and a new resource.
 *
 * @param <R> The type of resource being animated.
 */
public interface Transition<R> {

    /**
     * Gives a transition access to the drawable currently shown and lets it set a new one.
     */
    interface TransitionView {
        /**
         * May return null; DrawableCrossFadeTransition then fades in from a transparent drawable.
         */
        Drawable getCurrentDrawable();
        /**
         * May receive a TransitionDrawable that layers the old drawable under the new one.
         */
        void setDrawable(Drawable drawable);
    }

    /**
     * Given the previous drawable and the new resource, transition between the two.
     *
     * @param current The resource.
     * @param adapter An interface for transitioning Drawables on any View.
     * @return {@code true} if the transition has put the resource on the adapter itself.
     */
    boolean transition(R current, TransitionView adapter);
}
