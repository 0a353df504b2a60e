/*
 * Static drawing helpers: getGradientPoints turns an orientation and bounds into the start and end
 * points of a linear gradient, saveLayer passes a layer call on to the Canvas, and withAlpha
 * replaces a color's alpha byte.
 */
package app.drawable2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.hjq.shape.drawable.ShapeGradientOrientation;

public final class ShapeUtils {

    // Returns the gradient's start and end points as {x0, y0, x1, y1}; start/end orientations follow the layout direction
    public static float[] getGradientPoints(int direction, RectF rf, float ratio, ShapeGradientOrientation orientation) {
        final float x0, y0, x1, y1;
        // Each of the six start/end orientations recurses once with the physical orientation that
        // fits the layout direction; for example, START_TO_END under RTL becomes RIGHT_TO_LEFT.
        // The physical cases return without recursing.
        switch (orientation) {
            case START_TO_END:
                return getGradientPoints(direction, rf, ratio,
                        direction == View.LAYOUT_DIRECTION_RTL ?
                                ShapeGradientOrientation.RIGHT_TO_LEFT :
                                ShapeGradientOrientation.LEFT_TO_RIGHT);
            case END_TO_START:
                return getGradientPoints(direction, rf, ratio,
                        direction == View.LAYOUT_DIRECTION_RTL ?
                                ShapeGradientOrientation.LEFT_TO_RIGHT :
                                ShapeGradientOrientation.RIGHT_TO_LEFT);
            case TOP_START_TO_BOTTOM_END:
                return getGradientPoints(direction, rf, ratio,
                        direction == View.LAYOUT_DIRECTION_RTL ?
                                ShapeGradientOrientation.TOP_RIGHT_TO_BOTTOM_LEFT :
                                ShapeGradientOrientation.TOP_LEFT_TO_BOTTOM_RIGHT);
            case TOP_END_TO_BOTTOM_START:
                return getGradientPoints(direction, rf, ratio,
                        direction == View.LAYOUT_DIRECTION_RTL ?
                                ShapeGradientOrientation.TOP_LEFT_TO_BOTTOM_RIGHT :
                                ShapeGradientOrientation.TOP_RIGHT_TO_BOTTOM_LEFT);
            case BOTTOM_START_TO_TOP_END:
                return getGradientPoints(direction, rf, ratio,
                        direction == View.LAYOUT_DIRECTION_RTL ?
                                ShapeGradientOrientation.BOTTOM_RIGHT_TO_TOP_LEFT :
                                ShapeGradientOrientation.BOTTOM_LEFT_TO_TOP_RIGHT);
            case BOTTOM_END_TO_TOP_START:
                return getGradientPoints(direction, rf, ratio,
                        direction == View.LAYOUT_DIRECTION_RTL ?
                                ShapeGradientOrientation.BOTTOM_LEFT_TO_TOP_RIGHT :
                                ShapeGradientOrientation.BOTTOM_RIGHT_TO_TOP_LEFT);
            // Start points use the raw bounds, and only end coordinates are multiplied by ratio.
            // With rf = (0, 0, 100, 50) and ratio 0.5, BOTTOM_LEFT_TO_TOP_RIGHT gives {0, 50, 50,
            // 0}.
            case BOTTOM_LEFT_TO_TOP_RIGHT:
                x0 = rf.left;
                y0 = rf.bottom;
                x1 = rf.right * ratio;
                y1 = rf.top * ratio;
                break;
            case BOTTOM_RIGHT_TO_TOP_LEFT:
                x0 = rf.right;
                y0 = rf.bottom;
                x1 = rf.left * ratio;
                y1 = rf.top * ratio;
                break;
            case TOP_RIGHT_TO_BOTTOM_LEFT:
                x0 = rf.right;
                y0 = rf.top;
                x1 = rf.left * ratio;
                y1 = rf.bottom * ratio;
                break;
            case TOP_LEFT_TO_BOTTOM_RIGHT:
                x0 = rf.left;
                y0 = rf.top;
                x1 = rf.right * ratio;
                y1 = rf.bottom * ratio;
                break;
            // The horizontal cases set y1 equal to y0 at the top edge, so the line is flat. The
            // vertical cases below set x1 equal to x0 at the left edge.
            case RIGHT_TO_LEFT:
                x0 = rf.right;
                y0 = rf.top;
                x1 = rf.left * ratio;
                y1 = y0;
                break;
            case LEFT_TO_RIGHT:
                x0 = rf.left;
                y0 = rf.top;
                x1 = rf.right * ratio;
                y1 = y0;
                break;
            // With rf = (0, 0, 100, 50) and ratio 1, this gives {0, 0, 0, 50}.
            case TOP_TO_BOTTOM:
                x0 = rf.left;
                y0 = rf.top;
                x1 = x0;
                y1 = rf.bottom * ratio;
                break;
            case BOTTOM_TO_TOP:
                x0 = rf.left;
                y0 = rf.bottom;
                x1 = x0;
                y1 = rf.top * ratio;
                break;
            // Any other orientation is handled like TOP_LEFT_TO_BOTTOM_RIGHT.
            default:
                x0 = rf.left;
                y0 = rf.top;
                x1 = rf.right * ratio;
                y1 = rf.bottom * ratio;
                break;
        }

        return new float[] {
                x0, y0,
                x1, y1
        };
    }

    public static void saveLayer(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
        // The save count returned by Canvas.saveLayer is not passed on, so callers must balance
        // the call with a matching restore.
        canvas.saveLayer(left, top, right, bottom, paint);
    }

    @SuppressWarnings("SameParameterValue")
    public static int withAlpha(int color, int alpha) {
        // An out-of-range alpha throws instead of being masked, because alpha << 24 keeps only the
        // low eight bits of alpha.
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Clears the top byte and puts alpha there; for example, 0xFF336699 with alpha 0x80 gives
        // 0x80336699.
        return color & 0x00ffffff | (alpha << 24);
    }
}
