/*
 * selectedIndex and offset together give the wheel's position, and both drawing and dragging read
 * and change them. A drag adds to offset and moves whole items at a time into selectedIndex.
 * onDraw places each row from those two values. On release, the settle animator brings offset back
 * to 0. The listener is called as that animation starts, not when it ends.
 */
package com.bridarex.baselib.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: the items scroll under a drag, the one that stops in the middle row is
 * selected and reported to the OnItemSelectListener. The middle row is drawn larger and in the
 * centre colour, the others in the outer colour; a divider line frames the middle row unless the
 * divider config is set to null.
 */
public class WheelView extends View {

    public interface OnItemSelectListener {
        void onItemSelected(int index);
    }

    /** The lines above and below the middle row. */
    public static class DividerConfig {
        public int color = 0xFFDDDDDD;
        public float thickness = 1f;
    }

    /**
     * Owned by the view; setItems copies the given list's contents into it.
     */
    private final List<String> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnItemSelectListener onItemSelectListener;
    private DividerConfig dividerConfig = new DividerConfig();
    /**
     * Rows tall the view measures itself; setVisibleItemCount keeps it odd for the counts it
     * adjusts.
     */
    private int visibleItemCount = 5;
    private int selectedIndex;
    private float centerTextSize;
    private float outerTextSize;
    private int centerTextColor = Color.BLACK;
    private int outerTextColor = Color.GRAY;
    /** How far the items are dragged from the selected one, in pixels (positive = towards later items). */
    private float offset;
    /**
     * The y of the previous touch event, so that each move adds only the distance since then.
     */
    private float lastY;
    /**
     * Kept so that a new touch can cancel a running settle.
     */
    private ValueAnimator settle;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        centerTextSize = sp(17);
        outerTextSize = sp(15);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    public void setItems(List<String> list) {
        items.clear();
        if (list != null) items.addAll(list);
        // Clamps the old selection into the new list: 7 with 3 items becomes 2. With no items, min
        // gives -1 and max lifts it to 0.
        selectedIndex = Math.max(0, Math.min(selectedIndex, items.size() - 1));
        offset = 0;
        requestLayout();
        invalidate();
    }

    public void setSelectedIndex(int index) {
        if (items.isEmpty()) {
            // With no items the index is kept, so a selection set before setItems survives;
            // setItems clamps it later.
            selectedIndex = Math.max(0, index);
        } else {
            selectedIndex = Math.max(0, Math.min(index, items.size() - 1));
        }
        offset = 0;
        invalidate();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * 4 becomes 5, 0 becomes 1, and 5 stays 5.
     */
    public void setVisibleItemCount(int count) {
        // An odd count keeps one row in the middle.
        visibleItemCount = count % 2 == 0 ? count + 1 : Math.max(1, count);
        requestLayout();
    }

    public void setCenterTextSize(float sizeSp) {
        // Row height comes from the centre text size, so the view must be measured again. The
        // outer size does not change the height, so setOuterTextSize only redraws.
        centerTextSize = sp(sizeSp);
        requestLayout();
        invalidate();
    }

    public void setOuterTextSize(float sizeSp) {
        outerTextSize = sp(sizeSp);
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        invalidate();
    }

    public void setTextColor(int outerColor, int centerColor) {
        outerTextColor = outerColor;
        centerTextColor = centerColor;
        invalidate();
    }

    public void setDividerConfig(DividerConfig config) {
        dividerConfig = config;
        invalidate();
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        onItemSelectListener = listener;
    }

    private float itemHeight() {
        // At a 40 px centre text size a row is 88 px, and five rows measure 440 px plus padding.
        return centerTextSize * 2.2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (itemHeight() * visibleItemCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // Draws one row more than is visible on each side, so a row sliding in at the edge during
        // a drag is already drawn. For 5 visible rows, half is 3.
        int half = visibleItemCount / 2 + 1;
        for (int i = selectedIndex - half; i <= selectedIndex + half; i++) {
            if (i < 0 || i >= items.size()) continue;
            // The centre of row i. With selectedIndex 4, offset 10 and 88 px rows, row 5 sits 78
            // px below the middle.
            float y = centerY + (i - selectedIndex) * itemHeight - offset;
            // Only a row within half a row of the middle gets the centre size and colour, so the
            // highlight moves as the drag passes halfway.
            boolean center = Math.abs(y - centerY) < itemHeight / 2;
            paint.setColor(center ? centerTextColor : outerTextColor);
            paint.setTextSize(center ? centerTextSize : outerTextSize);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Shifting by minus half of ascent plus descent centres the glyphs vertically on y.
            canvas.drawText(items.get(i), centerX, y - (fm.ascent + fm.descent) / 2, paint);
        }
        if (dividerConfig != null) {
            paint.setColor(dividerConfig.color);
            paint.setStrokeWidth(dividerConfig.thickness);
            canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
            canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false with no items leaves the touches to the parent.
        if (items.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Otherwise the running animation would keep overwriting offset during the new
                // drag.
                if (settle != null) settle.cancel();
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving up lowers y and raises offset, towards later items.
                offset += lastY - event.getY();
                lastY = event.getY();
                // The offset is carried over into the index whole items at a time, within the list.
                float itemHeight = itemHeight();
                // With 88 px rows, an offset of 100 moves one item on and leaves 12. At either end
                // the loops stop, so offset can grow past the last item until the settle brings it
                // back.
                while (offset > itemHeight / 2 && selectedIndex < items.size() - 1) {
                    selectedIndex++;
                    offset -= itemHeight;
                }
                while (offset < -itemHeight / 2 && selectedIndex > 0) {
                    selectedIndex--;
                    offset += itemHeight;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settleToSelected();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Slides the selected item back to the middle row, then reports it. */
    private void settleToSelected() {
        // Runs from wherever the drag left offset back to 0.
        settle = ValueAnimator.ofFloat(offset, 0f).setDuration(150);
        settle.addUpdateListener(animation -> {
            offset = (float) animation.getAnimatedValue();
            invalidate();
        });
        settle.start();
        // selectedIndex is already final here, so the listener gets the settled item while the
        // slide is still running.
        if (onItemSelectListener != null) {
            onItemSelectListener.onItemSelected(selectedIndex);
        }
    }
}
