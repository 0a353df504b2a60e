package ui.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * @Description StateListDrawable子类
 */
public final class StateDrawable extends StateListDrawable {

    /**
     * @Description StateDrawable构建者
     */
    public static final class Builder {
        /**
         * Only pressed, focused and default have setters. The other fields are assigned directly.
         */
        public Drawable pressedDrawable;
        public Drawable focusedDrawable;
        public Drawable checkedDrawable;
        public Drawable enabledDrawable;
        public Drawable selectedDrawable;
        public Drawable hoveredDrawable;
        public Drawable defaultDrawable;

        public Builder setPressedDrawable(Drawable drawable) {
            this.pressedDrawable = drawable;
            return this;
        }

        public Builder setFocusedDrawable(Drawable drawable) {
            this.focusedDrawable = drawable;
            return this;
        }

        public Builder setDefaultDrawable(Drawable drawable) {
            this.defaultDrawable = drawable;
            return this;
        }

        /**
         * StateListDrawable picks the first added state that matches, so the add order sets
         * priority: pressed wins over focused, and so on. Nearly every view is enabled, so the
         * enabled entry comes after selected and hovered, which it would otherwise hide. The
         * default entry has an empty state set and matches any state. It is therefore added last,
         * because any state added after it could never be chosen.
         */
        public StateDrawable build() {
            StateDrawable stateDrawable = new StateDrawable();
            if (pressedDrawable != null) {
                stateDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            }
            if (focusedDrawable != null) {
                stateDrawable.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
            }
            if (checkedDrawable != null) {
                stateDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
            }
            if (selectedDrawable != null) {
                stateDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            }
            if (hoveredDrawable != null) {
                stateDrawable.addState(new int[]{android.R.attr.state_hovered}, hoveredDrawable);
            }
            if (enabledDrawable != null) {
                stateDrawable.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
            }
            if (defaultDrawable != null) {
                stateDrawable.addState(new int[0], defaultDrawable);
            }
            return stateDrawable;
        }
    }
}
