/*
 * Default helper methods for any implementing view class. They scale a colour's alpha, convert dp
 * and sp to pixels with the system display metrics, and measure or centre text with a Paint. None
 * of them keeps state.
 */
package ui.common;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public interface UiHelper {

    default int applyAlpha(int color, float alpha) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Multiplies the existing alpha, for alpha in 0..1: an alpha of 200 times 0.5 gives 100,
        // truncated.
        int alphaInt = (int) (alpha * Color.alpha(color));
        return Color.argb(alphaInt, r, g, b);
    }

    default float dpToPx(float dp) {
        // Resources.getSystem() gives device metrics, not a context's configuration. Rounded half
        // up and cast to int: 10 dp at a density of 2.75 gives 27.5 + 0.5, which is 28.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    default float spToPx(float sp) {
        // scaledDensity includes the user's font scale.
        float scale = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    /**
     * @return [width, height]
     */
    default int[] measureTextSize(String text, Paint paint) {
        int[] size = new int[2];
        Rect rect = new Rect();
        // Gives the tight bounds of the drawn glyphs, not the advance width.
        paint.getTextBounds(text, 0, text.length(), rect);
        size[0] = rect.width();
        size[1] = rect.height();
        return size;
    }

    default float[] getTextCenterPosition(RectF rect, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Puts the middle of the font's top-to-bottom box at the rect's centre: with top -30 and
        // bottom 8, the baseline is centerY + 11. The x value centres the text only when the
        // paint's alignment is CENTER.
        float baseLineY = (fm.bottom - fm.top) / 2 - fm.bottom + rect.centerY();
        float centerX = rect.centerX();
        return new float[]{centerX, baseLineY};
    }
}
