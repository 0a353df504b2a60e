// Stand-in for ShapeView (com.hjq.shape), which no registry serves: the directions a gradient
// can run in.
package com.hjq.shape.drawable;

public enum ShapeGradientOrientation {
    TOP_TO_BOTTOM,
    TOP_RIGHT_TO_BOTTOM_LEFT,
    RIGHT_TO_LEFT,
    BOTTOM_RIGHT_TO_TOP_LEFT,
    BOTTOM_TO_TOP,
    BOTTOM_LEFT_TO_TOP_RIGHT,
    LEFT_TO_RIGHT,
    TOP_LEFT_TO_BOTTOM_RIGHT,
    START_TO_END,
    END_TO_START,
    TOP_START_TO_BOTTOM_END,
    TOP_END_TO_BOTTOM_START,
    BOTTOM_START_TO_TOP_END,
    BOTTOM_END_TO_TOP_START
}
