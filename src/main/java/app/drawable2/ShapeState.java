/*
 * Holds the shared settings of a shape drawable, such as fill and stroke colors, gradient
 * geometry, corner radii, stroke width and dashes, padding and insets, as a
 * Drawable.ConstantState. newDrawable builds ShapeDrawable instances over this same state. The
 * copy constructor clones the arrays and the padding Rect it copies, so changing the copy leaves
 * the source as it was. The color, stroke-color, stroke-width and alpha setters each call
 * updateOpaque, which recomputes the opaque flag from the current fields.
 */
package app.drawable2;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.hjq.shape.drawable.ShapeGradientOrientation;

public class ShapeState extends Drawable.ConstantState {
    public int mChangingConfigurations;

    public boolean opaque;

    public int insetLeft;
    public int insetTop;
    public int insetRight;

    /**
     * Any nonzero value makes updateOpaque report the shape as not opaque.
     */
    public int alpha = 0;

    // 渐变色的颜色集合
    public int[] colors;
    public int[] gradientColors;
    public float[] gradientPositions;

    // 描边颜色集合
    public int[] strokeColors;

    public float[] gradientOffsets;

    public int solidColor = 0;

    /**
     * True when the fill is one color held in solidColorValue rather than in the colors array.
     */
    public boolean useSolidColor;

    /**
     * True when the stroke is one color held in strokeColorValue rather than in the strokeColors
     * array.
     */
    public boolean useStrokeColor;

    public int solidColorValue;

    public int strokeColorValue;

    public ShapeGradientOrientation gradientOrientation = ShapeGradientOrientation.TOP_TO_BOTTOM;

    public float gradientRadius = 0.5f;

    public float gradientCenterX = 0.5f;
    public float gradientCenterY = 0.5f;

    public float cornerRadius;
    public float[] cornerRadii;

    public int radiusTopLeft = -1;
    public int radiusTopRight = -1;
    public int radiusBottomLeft = -1;
    public int radiusBottomRight = -1;

    public Rect padding;

    public int gravity = Gravity.CENTER;

    /**
     * Starts at -1; updateOpaque looks at the stroke color in its early check only when the width
     * is above 0.
     */
    public int strokeWidth = -1;
    public float strokeDashWidth;
    public float strokeDashGap;

    public ShapeGradientOrientation defaultOrientation = ShapeGradientOrientation.TOP_TO_BOTTOM;

    public boolean autoMirror;

    public int level;
    public boolean dither;

    public float thicknessRatio;
    public float innerRadius;

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        updateOpaque();
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        updateOpaque();
    }

    public ShapeState() {

    }

    /**
     * Arrays and padding are cloned, so editing them on either state does not reach the other; all
     * other fields are plain copies, and the orientation enums are shared values.
     */
    public ShapeState(ShapeState shapeState) {
        mChangingConfigurations = shapeState.mChangingConfigurations;
        alpha = shapeState.alpha;
        solidColor = shapeState.solidColor;
        gradientOrientation = shapeState.gradientOrientation;
        if (shapeState.colors != null) {
            colors = shapeState.colors.clone();
        }
        if (shapeState.strokeColors != null) {
            strokeColors = shapeState.strokeColors.clone();
        }
        if (shapeState.gradientOffsets != null) {
            gradientOffsets = shapeState.gradientOffsets.clone();
        }
        useSolidColor = shapeState.useSolidColor;
        useStrokeColor = shapeState.useStrokeColor;
        solidColorValue = shapeState.solidColorValue;
        strokeWidth = shapeState.strokeWidth;
        defaultOrientation = shapeState.defaultOrientation;
        strokeColorValue = shapeState.strokeColorValue;
        strokeDashWidth = shapeState.strokeDashWidth;
        strokeDashGap = shapeState.strokeDashGap;
        cornerRadius = shapeState.cornerRadius;
        if (shapeState.cornerRadii != null) {
            cornerRadii = shapeState.cornerRadii.clone();
        }
        if (shapeState.padding != null) {
            padding = new Rect(shapeState.padding);
        }
        radiusTopLeft = shapeState.radiusTopLeft;
        radiusTopRight = shapeState.radiusTopRight;
        innerRadius = shapeState.innerRadius;
        thicknessRatio = shapeState.thicknessRatio;
        radiusBottomLeft = shapeState.radiusBottomLeft;
        radiusBottomRight = shapeState.radiusBottomRight;
        gradientCenterX = shapeState.gradientCenterX;
        gradientCenterY = shapeState.gradientCenterY;
        gradientRadius = shapeState.gradientRadius;
        dither = shapeState.dither;
        autoMirror = shapeState.autoMirror;
        opaque = shapeState.opaque;
        level = shapeState.level;
        insetLeft = shapeState.insetLeft;
        insetTop = shapeState.insetTop;
        insetRight = shapeState.insetRight;
        gravity = shapeState.gravity;
    }

    @Override
    public int getChangingConfigurations() {
        return mChangingConfigurations;
    }

    @Override
    public Drawable newDrawable() {
        // Both overloads return a ShapeDrawable built over this state; the Resources overload
        // builds the same drawable.
        return new ShapeDrawable(this);
    }

    @Override
    public Drawable newDrawable(Resources res) {
        return new ShapeDrawable(this);
    }

    public static boolean isOpaque(int color) {
        // Reads the top byte as alpha: 0xFF000000 gives true and 0x80FFFFFF gives false.
        return ((color >> 24) & 0xff) == 0xff;
    }

    // Works out whether the shape is drawn fully opaque
    public final void updateOpaque() {
        // The checks run in order and the first one that applies decides: nonzero alpha, any
        // corner rounding, a level above 0, or a positive stroke width with a translucent
        // strokeColorValue each give false. Because several stroke colors leave strokeColorValue
        // at 0, any positive stroke width then gives false here. Otherwise a single fill color
        // decides alone.
        boolean opaque = true;
        if (this.alpha != 0) {
            opaque = false;
        } else if (cornerRadius > 0 || cornerRadii != null) {
            opaque = false;
        } else if (level > 0) {
            opaque = false;
        } else if (strokeWidth > 0 && !isOpaque(strokeColorValue)) {
            opaque = false;
        } else if (useSolidColor) {
            opaque = isOpaque(solidColorValue);
        } else {
            // With a multi-color fill, every fill color must be opaque before the stroke is
            // checked; a null colors array leaves the fill counted as opaque.
            if (this.colors != null) {
                for (int color : this.colors) {
                    opaque = isOpaque(color);
                    if (!opaque) {
                        break;
                    }
                }
            }
            if (opaque) {
                // On this path a single stroke color is checked even when strokeWidth is 0 or
                // less.
                if (this.useStrokeColor) {
                    opaque = isOpaque(strokeColorValue);
                } else if (this.strokeColors != null) {
                    for (int color : this.strokeColors) {
                        opaque = isOpaque(color);
                        if (!opaque) {
                            break;
                        }
                    }
                }
            }
        }
        this.opaque = opaque;
    }

    /**
     * Specifies the fill color(s). A null array stores a solid color value of 0,
     * a single color is stored as the solid color value, more colors are kept in
     * {@link ShapeState#colors}.
     */
    public void setColors(int... colors) {
        if (colors == null) {
            this.solidColorValue = 0;
            this.useSolidColor = true;
            updateOpaque();
            return;
        }
        if (colors.length == 1) {
            this.useSolidColor = true;
            this.solidColorValue = colors[0];
            this.colors = null;
        } else {
            this.useSolidColor = false;
            this.solidColorValue = 0;
            // The caller's array is stored as given, without a clone.
            this.colors = colors;
        }
        updateOpaque();
    }

    public void setSolidColor(int solidColor) {
        this.solidColor = solidColor;
    }

    /**
     * Specifies the stroke color(s). A null array stores a stroke color value of 0,
     * a single color is stored as the stroke color value, more colors are kept in
     * {@link ShapeState#strokeColors}.
     */
    public void setStrokeColors(int... strokeColors) {
        if (strokeColors == null) {
            this.strokeColorValue = 0;
            this.useStrokeColor = true;
            updateOpaque();
            return;
        }
        if (strokeColors.length == 1) {
            this.useStrokeColor = true;
            this.strokeColorValue = strokeColors[0];
            this.strokeColors = null;
        } else {
            this.useStrokeColor = false;
            this.strokeColorValue = 0;
            this.strokeColors = strokeColors;
        }
        updateOpaque();
    }

    /**
     * Set the corner radii of all corners to the specified radius.
     *
     * @see #setCornerRadii(float[])
     */
    public void setCornerRadius(float cornerRadius) {
        // A negative radius is clamped to 0, and setting one radius drops any per-corner radii.
        if (cornerRadius < 0) {
            cornerRadius = 0;
        }
        this.cornerRadius = cornerRadius;
        this.cornerRadii = null;
    }

    /**
     * Set the corner radii on a per corner basis; null resets the single corner radius to 0.
     *
     * @see #setCornerRadius(float)
     */
    public void setCornerRadii(float[] radii) {
        // The array is stored without a copy; a non-null array leaves cornerRadius as it was.
        this.cornerRadii = radii;
        if (radii == null) {
            this.cornerRadius = 0;
        }
    }
}
