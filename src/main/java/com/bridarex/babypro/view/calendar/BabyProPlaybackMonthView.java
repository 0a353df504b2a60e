/*
 * Calendar month cell drawing that shows the selected day as a ring, marks days with a scheme by a
 * small dot below the number, and draws every day number in bold. onPreviewHook sizes the ring and
 * dot from the cell dimensions, and the draw callbacks centre shapes and text in each cell using
 * mItemWidth and mItemHeight.
 */
package com.bridarex.babypro.view.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;
import com.bridarex.babypro.R;

public class BabyProPlaybackMonthView extends MonthView {

    public int ringRadius;
    public int dotRadius;
    public Paint mDotPaint = new Paint();

    public BabyProPlaybackMonthView(Context context) {
        super(context);

        //切换为软件绘制（这句用来关闭硬件加速的）
        setLayerType(View.LAYER_TYPE_SOFTWARE, mSelectedPaint);

        mDotPaint.setAntiAlias(true);
        mDotPaint.setStyle(Paint.Style.FILL);
        mDotPaint.setTextAlign(Paint.Align.CENTER);
        // This initial color is replaced by the scheme color or by white before each dot is drawn.
        mDotPaint.setColor(context.getResources().getColor(R.color.app_color));
        mDotPaint.setFakeBoldText(true);

    }

    @Override
    public void onPreviewHook() {
        // The ring radius is two fifths of the shorter cell side and the dot radius a tenth of
        // that, both with integer truncation: a 100 by 80 cell gives 80/5*2 = 32 and a dot of 3.
        ringRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
        dotRadius = ringRadius / 10;

        // Only the scheme paint's color is read in this class, by onDrawScheme.
        mSchemePaint.setStyle(Paint.Style.STROKE);

    }

    @Override
    public void onLoopStart(int year, int month) {

    }

    @Override
    public void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        int x0 = x + mItemWidth / 2;
        int y0 = y + mItemHeight / 2;
        mDotPaint.setColor(mSchemePaint.getColor());
        // The dot sits a quarter cell below the cell centre, under the day number, in the scheme
        // paint's color.
        canvas.drawCircle(x0, y0 + mItemHeight / 4, dotRadius, mDotPaint);
    }

    @Override
    public boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {

        // The ring is centred in the cell and drawn with the selected paint.
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight / 2, ringRadius, mSelectedPaint);
        return false;
    }

    @Override
    public void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        float baseLine = y + mTextBaseLine;
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;

        // Selected days use the selected text paint. Other days use the current-day paint, then
        // the scheme or current-month paint for this month's days, and otherwise the other-month
        // paint.
        if (isSelected) {

            mSelectTextPaint.setFakeBoldText(true);
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baseLine, mSelectTextPaint);
        } else if (hasScheme) {

            mCurDayTextPaint.setFakeBoldText(true);
            mSchemeTextPaint.setFakeBoldText(true);
            mOtherMonthTextPaint.setFakeBoldText(true);
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baseLine, calendar.isCurrentDay() ? mCurDayTextPaint :
                    calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);

        } else {
            mCurDayTextPaint.setFakeBoldText(true);
            mCurMonthTextPaint.setFakeBoldText(true);
            mOtherMonthTextPaint.setFakeBoldText(true);
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baseLine, calendar.isCurrentDay() ? mCurDayTextPaint :
                    calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }

        if (isSelected) {
            // A selected day with a scheme gets a white dot at the same offset onDrawScheme uses,
            // so it shows against the ring.
            if (hasScheme) {
                // 有 scheme 就显示一个白色的点
                mDotPaint.setColor(Color.WHITE);
                canvas.drawCircle(cx, cy + mItemHeight / 4, dotRadius, mDotPaint);
            }
        }
    }
}
