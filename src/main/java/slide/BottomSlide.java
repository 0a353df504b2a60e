/*
 * Vertical Slide that moves a view down: positive targets become positive translationY, and the
 * distance is the measured height plus the bottom margin.
 */
package slide;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

public final class BottomSlide extends Slide {

    @Override
    public int getStart() {
        return 0;
    }

    @Override
    public int getSide() {
        return 1;
    }

    @Override
    public <V extends View> void setTranslation(V view, int targetTranslation) {
        view.setTranslationY(targetTranslation);
    }

    @Override
    public <V extends View> ViewPropertyAnimator animateTranslation(V view, int targetTranslation) {
        return view.animate().translationY(targetTranslation);
    }

    @Override
    public <V extends View> int getSizeWithMargin(V view, ViewGroup.MarginLayoutParams layoutParams) {
        // A view measured at 120 px with a 16 px bottom margin gives 136, so translating by 136
        // moves it that far down.
        return view.getMeasuredHeight() + layoutParams.bottomMargin;
    }

}
