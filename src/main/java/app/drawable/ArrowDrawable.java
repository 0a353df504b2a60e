/*
 * Draws a filled, downward-pointing arrow that spans the bounds: a vertical shaft from the top
 * edge into a 45-degree head whose tip touches the bottom center. The path is rebuilt only when
 * the bounds size changes and is filled with the inherited paint.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

public class ArrowDrawable extends BasePaintDrawable {

    public int cachedWidth = 0;//缓存宽高
    public int cachedHeight = 0;

    public Path path = new Path();

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        if (cachedWidth != width || cachedHeight != height) {
            // The shaft is 30/225 of the width, using integer division: width 225 gives 30, width
            // 100 gives 13.
            int strokeWidth = width * 30 / 225;// 箭头宽度
            path.reset();
            float smallLength = strokeWidth * 0.70710677f;//箭头锐角线的投影长度：strokeWidth * 2.0f / 2.828427f
            // 0.70710677 is cos 45°, so with stroke 30, smallLength ≈ 21.2 and largeLength ≈ 42.4.
            float largeLength = strokeWidth / 0.70710677f;// 箭头锐角线的长度
            path.moveTo(width / 2.0f, height);
            path.lineTo(0, height / 2.0f);
            path.lineTo(smallLength, height / 2.0f - smallLength);
            path.lineTo(width / 2.0f - strokeWidth / 2.0f, height - largeLength - strokeWidth / 2.0f);
            path.lineTo(width / 2.0f - strokeWidth / 2.0f, 0);
            path.lineTo(width / 2.0f + strokeWidth / 2.0f, 0);
            path.lineTo(width / 2.0f + strokeWidth / 2.0f, height - largeLength - strokeWidth / 2.0f);
            path.lineTo(width - smallLength, height / 2.0f - smallLength);
            path.lineTo(width, height / 2.0f);
            path.close();

            cachedWidth = width;
            cachedHeight = height;
        }
        canvas.drawPath(path, paint);
    }
}
