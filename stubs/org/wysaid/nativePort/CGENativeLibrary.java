// Stand-in for CGENativeLibrary (android-gpuimage-plus, org.wysaid.nativePort), whose native libCGE
// can't load on the JVM. It applies the "@adjust brightness|contrast|saturation <value>" rules of
// an effect config to the bitmap in place, scaled by the intensity; other rules leave it as it is.
// Only the member the app calls.
package org.wysaid.nativePort;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public final class CGENativeLibrary {

    private CGENativeLibrary() {
    }

    public static void filterImage_MultipleEffectsWriteBack(Bitmap bitmap, String config, float intensity) {
        if (bitmap == null || config == null || !bitmap.isMutable()) {
            return;
        }
        ColorMatrix matrix = new ColorMatrix();
        for (String rule : config.split("@")) {
            String[] parts = rule.trim().split("\\s+");
            if (parts.length < 3 || !"adjust".equals(parts[0])) {
                continue;
            }
            float value;
            try {
                value = Float.parseFloat(parts[2]);
            } catch (NumberFormatException e) {
                continue;
            }
            ColorMatrix step = new ColorMatrix();
            switch (parts[1]) {
                case "brightness":
                    float shift = value * intensity * 255f;
                    step.set(new float[]{1, 0, 0, 0, shift, 0, 1, 0, 0, shift, 0, 0, 1, 0, shift, 0, 0, 0, 1, 0});
                    break;
                case "contrast":
                    float scale = 1f + (value - 1f) * intensity;
                    float offset = 128f * (1f - scale);
                    step.set(new float[]{scale, 0, 0, 0, offset, 0, scale, 0, 0, offset, 0, 0, scale, 0, offset, 0, 0, 0, 1, 0});
                    break;
                case "saturation":
                    step.setSaturation(1f + (value - 1f) * intensity);
                    break;
                default:
                    continue;
            }
            matrix.postConcat(step);
        }
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        Bitmap source = bitmap.copy(bitmap.getConfig(), false);
        new Canvas(bitmap).drawBitmap(source, 0, 0, paint);
    }
}
