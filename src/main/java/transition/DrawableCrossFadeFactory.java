package transition;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;

/**
 * A factory class that produces a consistent {@link DrawableCrossFadeTransition} for the same
 * {@link DataSource}.
 */
public class DrawableCrossFadeFactory implements TransitionFactory<Drawable> {

    /**
     * Passed unchanged to the one DrawableCrossFadeTransition this factory creates.
     */
    public final int duration;
    public final boolean crossFadeEnabled;

    /**
     * Created on first use, then shared by every load from this factory that is not a memory-cache
     * hit.
     */
    public DrawableCrossFadeTransition crossFadeTransition;

    /**
     * @param duration Approximate total time to spend animating in ms.
     * @param isCrossFadeEnabled {@code true} if it is necessary to use isCrossFadeEnabled mode.
     */
    public DrawableCrossFadeFactory(int duration, boolean isCrossFadeEnabled) {
        this.duration = duration;
        this.crossFadeEnabled = isCrossFadeEnabled;
    }

    @Override
    public Transition<Drawable> build(DataSource dataSource, boolean isFirstResource) {
        // Memory-cache hits show at once with no animation; every other source gets the
        // cross-fade, whatever isFirstResource says.
        return dataSource == DataSource.MEMORY_CACHE
                ? NoTransition.getNoTransition()
                : getCrossFadeTransition();

    }

    public final Transition<Drawable> getCrossFadeTransition() {
        if (crossFadeTransition == null) {
            crossFadeTransition = new DrawableCrossFadeTransition(duration, crossFadeEnabled);
        }
        return crossFadeTransition;
    }

    /**
     * A builder class for {@link DrawableCrossFadeFactory}.
     */
    public static class Builder {
        public final int duration;
        public boolean crossFadeEnabled;

        /**
         * @param duration Approximate total time to spend animating in ms.
         */
        public Builder(int duration) {
            this.duration = duration;
        }

        /**
         * crossFadeEnabled stays false unless the public field is set before build.
         */
        public DrawableCrossFadeFactory build() {
            return new DrawableCrossFadeFactory(duration, crossFadeEnabled);
        }
    }
}
