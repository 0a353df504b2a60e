/*
 * Base span that turns the text gravity and layout direction from a LayoutMetrics into a
 * Layout.Alignment for the paragraph. Subclasses add the measuring and drawing.
 */
package app.text.span;

import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.view.View;

import app.sensor.metrics.LayoutMetrics;

public abstract class AlignedSpan extends ReplacementSpan implements AlignmentSpan {

    public final LayoutMetrics layoutInfo;

    public AlignedSpan(LayoutMetrics layoutInfo) {
        this.layoutInfo = layoutInfo;
    }

    public LayoutMetrics getLayoutInfo() {
        return layoutInfo;
    }

    /**
     * True only when every bit of flag is set in flags; a bare & test would also match gravities
     * that share only some bits.
     */
    public boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    @Override
    public Layout.Alignment getAlignment() {
        // Absolute LEFT and RIGHT are checked first and flipped for RTL, then START and END, then
        // centering, and ALIGN_NORMAL is the default. For example, gravity LEFT with an RTL layout
        // gives ALIGN_OPPOSITE.
        int gravity = layoutInfo.getTextGravity();
        boolean isRtl = layoutInfo.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Gravity.START and END carry the relative-direction bit on top of the LEFT and RIGHT
        // bits, so this flag keeps them out of the absolute branches.
        boolean isRelative = hasFlag(gravity, Gravity.RELATIVE_LAYOUT_DIRECTION);
        return hasFlag(gravity, Gravity.LEFT) && !isRelative ?
                isRtl ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL :
                hasFlag(gravity, Gravity.RIGHT) && !isRelative ?
                        isRtl ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE :
                        hasFlag(gravity, Gravity.START) ?
                                Layout.Alignment.ALIGN_NORMAL :
                                hasFlag(gravity, Gravity.END) ?
                                        Layout.Alignment.ALIGN_OPPOSITE :
                                        hasFlag(gravity, Gravity.CENTER_HORIZONTAL) ||
                                                hasFlag(gravity, Gravity.CENTER) ?
                                                Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
    }
}
