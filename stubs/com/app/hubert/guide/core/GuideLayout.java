// Stand-in for NewbieGuide (com.app.hubert.guide), which no registry serves: the overlay of one
// guide page: a dimmed background with the highlighted views cut out, the page's layout and the
// tips beside the highlights.
package com.app.hubert.guide.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;

/**
 * onDraw fills the page's background colour and then clears each highlight's shape with a
 * CLEAR-mode paint, which needs the software layer set in the constructor. A circle's radius is
 * half the larger side. The tips are posted once, after the first layout that has a width. A click
 * moves to the next page only when the page is cancelable everywhere.
 */
public class GuideLayout extends FrameLayout {
    private final GuidePage guidePage;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean tipsAdded;

    public GuideLayout(Context context, GuidePage page, Controller controller) {
        super(context);
        this.guidePage = page;
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (page.getLayoutResId() != 0) {
            addView(LayoutInflater.from(context).inflate(page.getLayoutResId(), this, false));
        }
        setClickable(true);
        setOnClickListener(v -> {
            if (guidePage.isEverywhereCancelable()) controller.showNextPage();
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The tips need this layout's size and the highlights' places, known once laid out.
        if (!tipsAdded && getWidth() > 0) {
            tipsAdded = true;
            post(() -> {
                for (HighLight highLight : guidePage.getHighLights()) {
                    if (highLight.getRelativeGuide() != null) {
                        addView(highLight.getRelativeGuide().getGuideLayout(this));
                    }
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(guidePage.getBackgroundColor());
        for (HighLight highLight : guidePage.getHighLights()) {
            RectF rect = highLight.getRectF(this);
            switch (highLight.getShape()) {
                case CIRCLE:
                    canvas.drawCircle(rect.centerX(), rect.centerY(),
                            Math.max(rect.width(), rect.height()) / 2, clearPaint);
                    break;
                case OVAL:
                    canvas.drawOval(rect, clearPaint);
                    break;
                case ROUND_RECTANGLE:
                    canvas.drawRoundRect(rect, highLight.getRound(), highLight.getRound(), clearPaint);
                    break;
                default:
                    canvas.drawRect(rect, clearPaint);
                    break;
            }
        }
    }
}
