// Stand-in for CalendarView by haibin (com.haibin.calendarview 3.7.x), which no registry serves:
// the grid of days that CalendarView shows. Subclasses draw each cell; a tap selects its day.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public abstract class MonthView extends View {

    protected Paint mCurMonthTextPaint = newTextPaint();
    protected Paint mOtherMonthTextPaint = newTextPaint();
    protected Paint mSchemeTextPaint = newTextPaint();
    protected Paint mSelectTextPaint = newTextPaint();
    protected Paint mCurDayTextPaint = newTextPaint();
    protected Paint mSchemePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int mItemHeight;
    protected int mItemWidth;
    protected float mTextBaseLine;

    CalendarView calendarView;
    private List<Calendar> items;

    public MonthView(Context context) {
        super(context);
        mSchemePaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setStyle(Paint.Style.FILL);
    }

    private static Paint newTextPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /** Before the cells are drawn, once their size is known. */
    protected void onPreviewHook() {
    }

    /** Before each cell is drawn. */
    protected void onLoopStart(int x, int y) {
    }

    /** Draws the selection; true lets onDrawScheme draw too on a selected day with a scheme. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);

    void setItems(List<Calendar> items) {
        this.items = items;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = items == null ? 0 : items.size() / 7;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), rows * calendarView.itemHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items == null) return;
        mItemHeight = calendarView.itemHeight;
        mItemWidth = getWidth() / 7;
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (metrics.ascent + metrics.descent) / 2;
        onPreviewHook();
        for (int i = 0; i < items.size(); i++) {
            Calendar calendar = items.get(i);
            int x = (i % 7) * mItemWidth;
            int y = (i / 7) * mItemHeight;
            onLoopStart(x, y);
            Calendar scheme = calendarView.schemeDates.get(calendar.toString());
            boolean isSelected = calendar.equals(calendarView.selected);
            if (scheme != null) {
                calendar.setScheme(scheme.getScheme());
                calendar.setSchemeColor(scheme.getSchemeColor());
                boolean drawScheme = !isSelected || onDrawSelected(canvas, calendar, x, y, true);
                if (drawScheme) {
                    mSchemePaint.setColor(calendar.getSchemeColor() != 0
                            ? calendar.getSchemeColor() : calendarView.schemeThemeColor);
                    onDrawScheme(canvas, calendar, x, y);
                }
            } else if (isSelected) {
                onDrawSelected(canvas, calendar, x, y, false);
            }
            onDrawText(canvas, calendar, x, y, scheme != null, isSelected);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items == null || mItemWidth == 0 || mItemHeight == 0) return false;
        // Only a tap, on its ACTION_UP, selects a day in this stub; the library's MonthView also
        // sends long presses to a long-click listener, which this stub never does.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int column = Math.min(6, (int) (event.getX() / mItemWidth));
            int index = (int) (event.getY() / mItemHeight) * 7 + column;
            if (index >= 0 && index < items.size()) calendarView.onDayClick(items.get(index));
        }
        return true;
    }
}
