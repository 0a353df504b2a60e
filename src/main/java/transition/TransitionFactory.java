package transition;

import com.bumptech.glide.load.DataSource;

/**
 * Builds a {@link Transition} for a given image load.
 *
 * <p>{@link DrawableCrossFadeFactory} can be used to obtain a {@link DrawableCrossFadeTransition}
 * that cross fades between the currently shown {@link android.graphics.drawable.Drawable} and a
 * resource {@link android.graphics.drawable.Drawable}.
 *
 * @param <R> The type of the resource being transitioned to.
 */
public interface TransitionFactory<R> {
    /**
     * Returns a {@link Transition}.
     *
     * @param dataSource The source of this resource.
     * @param isFirstResource {@code true} if this is the first time a resource has been set.
     * @return The transition to use.
     */
    Transition<R> build(DataSource dataSource, boolean isFirstResource);
}
