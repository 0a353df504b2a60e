// Stand-in for NewbieGuide (com.app.hubert.guide), which no registry serves: one page of a guide,
// its highlighted views and an optional full-screen layout.
package com.app.hubert.guide.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * In this stub, cancelable-everywhere and the background colour are fixed and have no setters,
 * whereas NewbieGuide lets each page set both.
 */
public class GuidePage {
    private final List<HighLight> highLights = new ArrayList<>();
    private int layoutResId;
    private final boolean everywhereCancelable = true;
    private final int backgroundColor = 0xb2000000;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    public GuidePage addHighLight(View view, HighLight.Shape shape) {
        return addHighLight(view, shape, 0, 0, null);
    }

    public GuidePage addHighLight(View view, HighLight.Shape shape, int round, int padding, RelativeGuide relativeGuide) {
        HighLight highLight = new HighLight(view, shape, round, padding, relativeGuide);
        if (relativeGuide != null) relativeGuide.highLight = highLight;
        highLights.add(highLight);
        return this;
    }

    public GuidePage setLayoutRes(int resId) {
        this.layoutResId = resId;
        return this;
    }

    public List<HighLight> getHighLights() {
        return highLights;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public boolean isEverywhereCancelable() {
        return everywhereCancelable;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
