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
        setLayerType(View.LAYER_TYPE_SOFTWARE, i);

        mDotPaint.setAntiAlias(true);
        mDotPaint.setStyle(Paint.Style.FILL);
        mDotPaint.setTextAlign(Paint.Align.CENTER);
        mDotPaint.setColor(context.getResources().getColor(R.color.app_color));
        mDotPaint.setFakeBoldText(true);

    }

    @Override
    public void p() {
        // Integer division happens before the multiply. Example: min 96 gives 96/5=19, so the ring
        // radius is 38 and the dot radius is 3.
        ringRadius = Math.min(q, p) / 5 * 2;
        dotRadius = ringRadius / 10;

        h.setStyle(Paint.Style.STROKE);

    }

    @Override
    public void o(int year, int month) {

    }

    @Override
    public void u(Canvas canvas, Calendar calendar, int x, int y) {
        int x0 = x + q / 2;
        int y0 = y + p / 2;
        // The colour is reset on every call because the selected-day branch below leaves mDotPaint
        // white.
        mDotPaint.setColor(h.getColor());
        // The dot sits a quarter of p below the cell centre.
        canvas.drawCircle(x0, y0 + p / 4, dotRadius, mDotPaint);
    }

    @Override
    public boolean v(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {

        canvas.drawCircle(x + q / 2, y + p / 2, ringRadius, i);
        return false;
    }

    @Override
    public void w(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        float baseLine = y + r;
        int cx = x + q / 2;
        int cy = y + p / 2;

        if (isSelected) {

            // Bold is set on every draw, since these paints are shared with other cells.
            k.setFakeBoldText(true);
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baseLine, k);
        } else if (hasScheme) {

            l.setFakeBoldText(true);
            j.setFakeBoldText(true);
            c.setFakeBoldText(true);
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baseLine, calendar.isCurrentDay() ? l :
                    calendar.isCurrentMonth() ? j : c);

        } else {
            l.setFakeBoldText(true);
            b.setFakeBoldText(true);
            c.setFakeBoldText(true);
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baseLine, calendar.isCurrentDay() ? l :
                    calendar.isCurrentMonth() ? b : c);
        }

        // Only selected days that have a scheme get the white dot here.
        if (isSelected) {
            if (hasScheme) {
                // 有 scheme 就显示一个白色的点
                mDotPaint.setColor(Color.WHITE);
                canvas.drawCircle(cx, cy + p / 4, dotRadius, mDotPaint);
            }
        }
    }
}
