/*
 * Draws each day cell of a month grid for the calendar library: a ring behind the selected day, a
 * small dot below the center for days with a scheme, and the day number in bold. onPreviewHook
 * sizes the ring and dot from the cell size before the draw callbacks use those radii. mPointPaint
 * is shared between onDrawScheme and onDrawText: its color is copied from the scheme paint for
 * normal dots and set to white for a selected day that has a scheme.
 */
package com.bridarex.chair.widget.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;
import com.bridarex.chair.R;

public class ChairPlaybackMonthView extends MonthView {
    /**
     * Ring radius around the selected day and dot radius under scheme days, both in pixels and
     * recomputed in onPreviewHook.
     */
    private int mRadiusRing;
    private int mRadiusPoint;

    //事务圆点
    private Paint mPointPaint;

    public ChairPlaybackMonthView(Context context) {
        super(context);

        mPointPaint = new Paint();

        //关闭硬件加速
        setLayerType(View.LAYER_TYPE_SOFTWARE, mSelectedPaint);
        mPointPaint.setAntiAlias(true);
        mPointPaint.setStyle(Paint.Style.FILL);
        mPointPaint.setTextAlign(Paint.Align.CENTER);
        mPointPaint.setColor(context.getResources().getColor(R.color.app_color));
        mPointPaint.setFakeBoldText(true);
    }

    @Override
    protected void onLoopStart(int x, int y) {
    }

    @Override
    protected void onPreviewHook() {
        // The division comes before the multiply, so it truncates early: an 84x80 cell gives 80 /
        // 5 = 16, times 2 = 32, and the dot radius is then 32 / 10 = 3.
        mRadiusRing = Math.min(mItemWidth, mItemHeight) / 5 * 2;
        mRadiusPoint = mRadiusRing / 10;

        mSchemePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;
        canvas.drawCircle(cx, cy, mRadiusRing, mSelectedPaint);
        return false;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;
        // The color is copied again on every call because onDrawText may have left mPointPaint
        // white from a selected scheme day.
        mPointPaint.setColor(mSchemePaint.getColor());
        // The dot sits a quarter of the cell height below the center, which is three quarters of
        // the way down the cell.
        canvas.drawCircle(cx,
                cy + mItemHeight / 4,
                mRadiusPoint, mPointPaint);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                              boolean isSelected) {
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;

        float baselineY = mTextBaseLine + y;

        // Selected state wins over scheme state. In each of the other branches the paint is chosen
        // in order: today first, then a day of the shown month, then a day of a neighbouring
        // month.
        if (isSelected) {
            mSelectTextPaint.setFakeBoldText(true);
            canvas.drawText(String.valueOf(calendar.getDay()),
                    cx,
                    baselineY,
                    mSelectTextPaint);
        } else if (hasScheme) {
            mCurDayTextPaint.setFakeBoldText(true);
            mSchemeTextPaint.setFakeBoldText(true);
            mOtherMonthTextPaint.setFakeBoldText(true);
            canvas.drawText(String.valueOf(calendar.getDay()),
                    cx,
                    baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);
        } else {
            mCurDayTextPaint.setFakeBoldText(true);
            mCurMonthTextPaint.setFakeBoldText(true);
            mOtherMonthTextPaint.setFakeBoldText(true);
            canvas.drawText(String.valueOf(calendar.getDay()),
                    cx,
                    baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }

        // A selected day with a scheme gets a white dot, drawn over the selection ring, so it
        // stays visible.
        if (isSelected && hasScheme) {
            mPointPaint.setColor(Color.WHITE);

            canvas.drawCircle(cx,
                    cy + mItemHeight / 4,
                    mRadiusPoint, mPointPaint);
        }
    }
}
