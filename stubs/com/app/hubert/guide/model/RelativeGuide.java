// Stand-in for NewbieGuide (com.app.hubert.guide), which no registry serves: a tip layout placed
// beside a highlighted view, on the side that gravity names (Gravity.LEFT/TOP/RIGHT/BOTTOM).
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * getGuideLayout needs highLight, which GuidePage.addHighLight sets. With LEFT, the tip is
 * anchored to the end, and rightMargin is the width minus rect.left plus padding; in a layout 1080
 * wide, a highlight at left 300 with padding 20 gives 800. TOP works the same way from the bottom.
 * Any other gravity places the tip beside or below the rect.
 */
public class RelativeGuide {

    /** Where the tip goes in the guide layout; offsetMargin may move it. */
    public static class MarginInfo {
        public int leftMargin;
        public int topMargin;
        public int rightMargin;
        public int bottomMargin;
        public int gravity;
    }

    public HighLight highLight;
    public int layout;
    public int padding;
    public int gravity;

    public RelativeGuide(int layout, int relativeGravity) {
        this(layout, relativeGravity, 0);
    }

    public RelativeGuide(int layout, int relativeGravity, int padding) {
        this.layout = layout;
        this.gravity = relativeGravity;
        this.padding = padding;
    }

    /** Inflates the tip into the guide layout {@code viewGroup}, beside the highlighted view. */
    public final View getGuideLayout(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);
        RectF rect = highLight.getRectF(viewGroup);
        MarginInfo info = new MarginInfo();
        switch (gravity) {
            case Gravity.LEFT:
                info.gravity = Gravity.END;
                info.rightMargin = (int) (viewGroup.getWidth() - rect.left + padding);
                info.topMargin = (int) rect.top;
                break;
            case Gravity.TOP:
                info.gravity = Gravity.BOTTOM;
                info.bottomMargin = (int) (viewGroup.getHeight() - rect.top + padding);
                info.leftMargin = (int) rect.left;
                break;
            case Gravity.RIGHT:
                info.leftMargin = (int) (rect.right + padding);
                info.topMargin = (int) rect.top;
                break;
            default:
                info.topMargin = (int) (rect.bottom + padding);
                info.leftMargin = (int) rect.left;
                break;
        }
        offsetMargin(info, viewGroup, view);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.gravity = info.gravity;
        params.leftMargin += info.leftMargin;
        params.topMargin += info.topMargin;
        params.rightMargin += info.rightMargin;
        params.bottomMargin += info.bottomMargin;
        view.setLayoutParams(params);
        onLayoutInflated(view);
        return view;
    }

    protected void offsetMargin(MarginInfo marginInfo, ViewGroup viewGroup, View view) {
    }

    protected void onLayoutInflated(View view) {
    }
}
