/*
 * Horizontal Slide toward the left edge: targets are negated before use, so callers pass positive
 * distances as for the other sides.
 */
package slide;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

public final class LeftSlide extends Slide {

    @Override
    public int getStart() {
        return 0;
    }

    @Override
    public int getSide() {
        return 2;
    }

    @Override
    public <V extends View> void setTranslation(V view, int targetTranslation) {
        view.setTranslationX(-targetTranslation);
    }

    @Override
    public <V extends View> ViewPropertyAnimator animateTranslation(V view, int targetTranslation) {
        return view.animate().translationX(-targetTranslation);
    }

    @Override
    public <V extends View> int getSizeWithMargin(V view, ViewGroup.MarginLayoutParams layoutParams) {
        // A 200 px wide view with an 8 px left margin gives 208, and setTranslation(view, 208)
        // then sets translationX to -208.
        return view.getMeasuredWidth() + layoutParams.leftMargin;
    }

}
