// Stand-in for ShapeView (com.hjq.shape), which no registry serves: the background of a shape
// view (fill colour, corner radius, stroke), read from the XML attributes shape_type,
// shape_solidColor, shape_radius, shape_strokeColor and shape_strokeSize, changed by the setters
// and applied by intoBackground().
package com.hjq.shape.builder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

public class ShapeDrawableBuilder {
    private final View view;
    private int shapeType = GradientDrawable.RECTANGLE;
    private int solidColor;
    private float radius;
    private int strokeColor;
    private int strokeSize;

    public ShapeDrawableBuilder(View view, AttributeSet attrs) {
        this.view = view;
        Context context = view.getContext();
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            int attrId = attrs.getAttributeNameResource(i);
            if (attrId == 0) continue;
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attrId});
            // Only these five attributes are read; ShapeView also reads pressed and disabled
            // colours, gradient colours, per-corner radii and shadows, and this stub applies none
            // of them.
            switch (attrs.getAttributeName(i)) {
                case "shape_type": shapeType = a.getInt(0, shapeType); break;
                case "shape_solidColor": solidColor = a.getColor(0, solidColor); break;
                case "shape_radius": radius = a.getDimension(0, radius); break;
                case "shape_strokeColor": strokeColor = a.getColor(0, strokeColor); break;
                case "shape_strokeSize": strokeSize = a.getDimensionPixelSize(0, strokeSize); break;
                default: break;
            }
            a.recycle();
        }
    }

    public ShapeDrawableBuilder setSolidColor(int color) {
        solidColor = color;
        return this;
    }

    public ShapeDrawableBuilder setStrokeSize(int size) {
        strokeSize = size;
        return this;
    }

    public GradientDrawable buildBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shapeType);
        drawable.setColor(solidColor);
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeSize, strokeColor);
        return drawable;
    }

    public void intoBackground() {
        view.setBackground(buildBackgroundDrawable());
    }
}
