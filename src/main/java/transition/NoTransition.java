package transition;

import com.bumptech.glide.load.DataSource;

/**
 * Always immediately indicates that a transition has been successfully completed.
 *
 * @param <R> The type of resource that will be animated.
 */
public class NoTransition<R> implements Transition<R> {

    /**
     * Holds no state, so one instance serves every resource type through the unchecked casts
     * below.
     */
    public static final NoTransition<?> NO_TRANSITION = new NoTransition<Object>();
    public static final TransitionFactory<?> NO_TRANSITION_FACTORY =
            new NoTransitionFactory<Object>();

    /**
     * Returns a {@link NoTransition} that will always immediately indicate that the
     * transition is complete.
     */
    @SuppressWarnings("unchecked")
    public static <R> Transition<R> getNoTransition() {
        return (Transition<R>) NO_TRANSITION;
    }

    /**
     * Returns a {@link TransitionFactory} that always returns
     * {@link #getNoTransition()}.
     */
    @SuppressWarnings("unchecked")
    public static <R> TransitionFactory<R> getNoTransitionFactory() {
        return (TransitionFactory<R>) NO_TRANSITION_FACTORY;
    }

    @Override
    public boolean transition(R current, TransitionView adapter) {
        // False means the resource was not placed on the adapter, so the caller must set it
        // itself.
        return false;
    }

    /**
     * Ignores the data source and the first-resource flag; every build returns the shared
     * instance.
     */
    public static class NoTransitionFactory<R> implements TransitionFactory<R> {

        @SuppressWarnings("unchecked")
        @Override
        public Transition<R> build(DataSource dataSource, boolean isFirstResource) {
            return (Transition<R>) NO_TRANSITION;
        }
    }

}
