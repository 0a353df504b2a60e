/*
 * Horizontal Slide toward the right edge: positive targets map directly to translationX, and the
 * distance is the measured width plus the right margin.
 */
package slide;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

public final class RightSlide extends Slide {

    @Override
    public int getStart() {
        return 0;
    }

    @Override
    public int getSide() {
        // Side code 0, distinct from the 1 returned by BottomSlide and the 2 returned by
        // LeftSlide.
        return 0;
    }

    @Override
    public <V extends View> void setTranslation(V view, int targetTranslation) {
        view.setTranslationX(targetTranslation);
    }

    @Override
    public <V extends View> ViewPropertyAnimator animateTranslation(V view, int targetTranslation) {
        return view.animate().translationX(targetTranslation);
    }

    @Override
    public <V extends View> int getSizeWithMargin(V view, ViewGroup.MarginLayoutParams layoutParams) {
        return view.getMeasuredWidth() + layoutParams.rightMargin;
    }

}
