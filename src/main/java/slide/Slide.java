/*
 * Abstract strategy for moving a view along one edge: each subclass supplies a side code, a start
 * value, how to set or animate translation, and the span of the view plus margin.
 */
package slide;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

public abstract class Slide {

    public abstract int getStart();

    public abstract int getSide();

    public abstract <V extends View> void setTranslation(V view, int targetTranslation);

    public abstract <V extends View> ViewPropertyAnimator animateTranslation(V view, int targetTranslation);

    public abstract <V extends View> int getSizeWithMargin(V view, ViewGroup.MarginLayoutParams layoutParams);

}
