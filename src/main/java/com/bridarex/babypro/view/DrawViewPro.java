/*
 * Overlay view where the user marks a region, either as a polygon of tapped points or as a dragged
 * rectangle, with the mode chosen by flag. In flag 1 or 3, each touch-down in onTouchEvent adds a
 * point to the shared static list, and convexHull reorders that list into a closed outline. In
 * flag 2, down and move set startPoint and endPoint, which updateSelection clamps into
 * unTrackedRect. onDraw reads the same state and draws numbered points and their outline, or one
 * rectangle. It draws nothing while BabyProLiveViewActivity.isShowDrawView is false.
 * setTrackedRect makes rectangle mode draw a supplied trackedRect instead of the user's selection.
 */
package com.bridarex.babypro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bridarex.babypro.activity.BabyProLiveViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrawViewPro extends View {

    public Context context;
    /**
     * Dash pattern of 20 on and 20 off, set on strokePaint by initPaints, but onDraw removes the
     * path effect before it draws any rectangle.
     */
    public PathEffect dashEffect = new DashPathEffect(new float[] {20, 20}, 0);
    /**
     * Chooses which rectangle onDraw draws in flag 2: setTrackedRect sets it true and
     * setUnTrackedRectF sets it false.
     */
    public boolean tracked = false;
    public boolean selectable = true;
    public RectF trackedRect;  //如果这个属性被赋值，则是被跟踪状态，直接绘制trackedRect
    public RectF unTrackedRect;
    public GestureDetector gestureDetector;
    /**
     * Two scaled-density pixels, set in initPaints; makeClampedRect insets edges clamped to the
     * view bounds by half of this.
     */
    public float strokeWidth;
    public List<Object> marks = new ArrayList<>();

    /**
     * Static, so every DrawViewPro instance and every getPoints caller share one list;
     * onTouchEvent stops adding once it holds six points.
     */
    public static ArrayList<Point> points = new ArrayList<>();
    public Point lastPoint;
    public Paint strokePaint;
    public Paint textPaint;

    public static ArrayList<Point> getPoints() {
        return points;
    }

    /**
     * Used only when selectable is false in flag 2; a confirmed single tap calls
     * getOnFollowRectListener with this view and consumes the tap.
     */
    public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            getOnFollowRectListener(DrawViewPro.this);
            return true;
        }
    };

    public static OnFollowRectListener getOnFollowRectListener(DrawViewPro drawViewPro) {
        return null;
    }

    /**
     * Reorders the list in place into a polygon outline. It sorts by x then y and splits the inner
     * points by the line through the first and last points. It then emits the first point, the
     * points on or above the line in ascending x, the last point, and the points below in
     * descending x. Lists under three points are only sorted. Example: (0,0),(10,0),(5,-5),(5,5)
     * sorts to (0,0),(5,-5),(5,5),(10,0); the line is y=0, so the result is
     * (0,0),(5,-5),(10,0),(5,5).
     */
    public final void convexHull(ArrayList<Point> points) {
        // 1.按x值从小到大排序，x值相同时按y值从小到大排序
        for (int i = 0, d = points.size(); i < d; i++) {
            for (int j = i + 1; j < d; j++) {
                if (points.get(i).x > points.get(j).x)
                    Collections.swap(points, i, j);
                else if (points.get(i).x == points.get(j).x)
                    if (points.get(i).y > points.get(j).y)
                        Collections.swap(points, i, j);
            }
        }
        /*2.以首尾两点连线为界，把其余的点分到上下两侧 */
        if (points.size() >= 3) {
            List<Point> up = new ArrayList<Point>();//上凸包点集
            List<Point> down = new ArrayList<Point>();//下凸包点集
            int length = points.size();
            float k = (float) (points.get(length - 1).y - points.get(0).y) / (points.get(length - 1).x - points.get(0).x);
            float b = points.get(0).y - k * points.get(0).x;
            Point midTop = points.get(0);
            Point midDown = points.get(length - 1);
            for (int i = 1; i < length - 1; i++) {
                // Screen y grows downward, so a y at or below the line value lies on or above the
                // line as drawn; points exactly on the line join up.
                if (points.get(i).y <= (k * points.get(i).x + b)) {
                    up.add(points.get(i));
                } else {
                    down.add(points.get(i));
                }
            }
            // The list is rebuilt in place, so holders of the static points list see the reordered
            // outline.
            points.clear();
            /*3.按顺序重新组成多边形的点 */
            points.add(midTop);
            if (up.size() > 0) {
                for (int i = 0; i < up.size(); i++) {
                    points.add(up.get(i));
                }
            }
            points.add(midDown);
            if (down.size() > 0) {
                // down is walked backwards so the outline returns from right to left and closes
                // without crossing itself.
                for (int i = down.size() - 1; i >= 0; i--) {
                    points.add(down.get(i));
                }
            }
        }
    }

    public void clearPoints() {
        points.clear();
        postInvalidate();
        marks.clear();
    }

    public void clearUnTrackedRect() {
        unTrackedRect = null;
        postInvalidate();
    }

    public DrawViewPro(Context context) {
        super(context);
        initPaints();

    }

    public DrawViewPro(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    public DrawViewPro(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * The int casts truncate each edge toward zero, so 10.7 becomes 10 and -0.5 becomes 0.
     */
    public final Rect toRect(RectF rt) {
        int left = (int) rt.left;
        int top = (int) rt.top;
        int right = (int) rt.right;
        int bottom = (int) rt.bottom;
        return new Rect(left, top, right, bottom);

    }

    /**
     * Builds the rectangle spanned by two points, kept inside the view.
     */
    public final RectF makeClampedRect(PointF p1, PointF p2) {
        float minx = Math.min(p1.x, p2.x);
        float miny = Math.min(p1.y, p2.y);
        float maxx = Math.max(p1.x, p2.x);
        float maxy = Math.max(p1.y, p2.y);

        // Only coordinates outside the view move, and they move to half the stroke width inside
        // the edge so the whole stroke stays visible. Example with strokeWidth 4 and width 100:
        // maxx 120 becomes 98 and minx -5 becomes 2.
        minx = minx < 0 ? strokeWidth / 2 : minx;
        miny = miny < 0 ? strokeWidth / 2 : miny;
        maxx = maxx > getWidth() ? getWidth() - strokeWidth / 2 : maxx;
        maxy = maxy > getHeight() ? getHeight() - strokeWidth / 2 : maxy;

        return new RectF(minx, miny, maxx, maxy);
    }

    public PointF startPoint;
    public PointF endPoint;
    /**
     * Mode read by onDraw and onTouchEvent: 1 or 3 selects the point polygon and 2 the rectangle.
     * Any other value draws nothing, though a touch-down still records startPoint.
     */
    public int flag = 0;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public RectF getRectF() {
        return unTrackedRect;

    }

    /**
     * Called from every constructor. The 24 set as textPaint's size is in raw pixels, unlike
     * strokeWidth, which scales with display density.
     */
    public final void initPaints() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setPathEffect(dashEffect);
        strokeWidth = 2 * getContext().getResources().getDisplayMetrics().scaledDensity;
        strokePaint.setStrokeWidth(strokeWidth);
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.RED);
        textPaint.setTextSize(24f);
    }

    /**
     * The user's unTrackedRect is kept but not drawn until setUnTrackedRectF clears tracked.
     */
    public void setTrackedRect(RectF trackedRect) {
        this.tracked = true;
        this.trackedRect = trackedRect;
        this.postInvalidate();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Runs on each flag-2 move and does nothing until both corners exist, so a move with no prior
     * down leaves the selection unchanged.
     */
    public final void updateSelection() {
        if (startPoint != null && endPoint != null) {
            RectF rf1 = makeClampedRect(startPoint, endPoint);
            setUnTrackedRectF(rf1);

        }
    }

    /**
     * Always leaves tracked mode and redraws; a null argument keeps the previous unTrackedRect,
     * and clearUnTrackedRect is what empties it.
     */
    public void setUnTrackedRectF(RectF rt1) {
        this.tracked = false;
        if (rt1 != null) {
            this.unTrackedRect = rt1;
        }
        this.postInvalidate();

    }

    public interface OnFollowRectListener {
    }

    public void setOnFollowRectListener(OnFollowRectListener listener) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn while BabyProLiveViewActivity.isShowDrawView is false.
        if (BabyProLiveViewActivity.isShowDrawView) {
            // Points and their one-based labels are drawn first, so one or two points still show
            // before the early return. With three or more they are drawn again over the outline.
            if (1 == flag || 3 == flag) {
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                // With the default butt cap, a stroke width of 30 makes each drawPoint a 30-pixel
                // square dot.
                paint.setStrokeWidth(30);
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                for (int i = 0; i < points.size(); i++) {
                    canvas.drawPoint(points.get(i).x, points.get(i).y, paint);
                    String str;
                    // Vertical text baseline that centres each label on the point's y, computed
                    // from the font's top and bottom metrics.
                    float baseX = points.get(i).y +
                            (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
                    str = String.valueOf(i + 1);
                    canvas.drawText(str, points.get(i).x, baseX, textPaint);
                }
                if (points.size() < 3) {
                    return;
                }
                Paint paint2 = new Paint();
                paint2.setAntiAlias(true);
                paint2.setColor(Color.WHITE);
                paint2.setStrokeWidth(3);
                paint2.setStyle(Paint.Style.STROKE);
                /*画凸包*/
                Path path = new Path();
                // Each edge is a separate subpath from point i to point i+1, and the final segment
                // joins the last point back to the first to close the outline.
                for (int i = 0; i < points.size() - 1; i++) {
                    path.moveTo(points.get(i).x, points.get(i).y);
                    path.lineTo(points.get(i + 1).x, points.get(i + 1).y);
                }

                path.moveTo(points.get(points.size() - 1).x, points.get(points.size() - 1).y);
                path.lineTo(points.get(0).x, points.get(0).y);

                canvas.drawPath(path, paint2);

                for (int i = 0; i < points.size(); i++) {
                    canvas.drawPoint(points.get(i).x, points.get(i).y, paint);
                    String str;
                    float baseX = points.get(i).y +
                            (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
                    str = String.valueOf(i + 1);
                    canvas.drawText(str, points.get(i).x, baseX, textPaint);
                }
            }
            else if (2 == flag){
                // A disabled view draws no rectangle in flag 2, while polygon mode ignores the
                // enabled state.
                if (!isEnabled()) {
                    return;
                }
                if (tracked) {
                    // strokePaint is reconfigured on every draw, dropping the dash effect from
                    // initPaints and using width 3.
                    strokePaint.setColor(Color.WHITE);
                    strokePaint.setPathEffect(null);
                    strokePaint.setAntiAlias(true);
                    strokePaint.setStrokeWidth(3);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    if (null != trackedRect) {
                        canvas.drawRect(toRect(trackedRect), strokePaint);
                    }

                } else {
                    if (null != unTrackedRect) {
                        strokePaint.setColor(Color.WHITE);
                        strokePaint.setPathEffect(null);
                        strokePaint.setStrokeWidth(3);
                        strokePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(toRect(unTrackedRect), strokePaint);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When selectable, touches build the selection; otherwise flag-2 touches go only to the
        // gesture detector. Returning true for every event keeps the whole gesture coming to this
        // view.
        if (selectable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (BabyProLiveViewActivity.isShowDrawView){
                        if (1 == flag || 3 == flag){
                            // Points are accepted only while fewer than six exist, and the list is
                            // reordered into an outline after each addition.
                            if (points.size() < 6) {
                                lastPoint = new Point();
                                lastPoint.set((int) event.getX(), (int) event.getY());
                                points.add(lastPoint);
                                convexHull(points);
                                invalidate();
                            }
                        } else {
                            // startPoint and endPoint are reused across gestures. endPoint keeps
                            // the previous gesture's value until the next move, but nothing
                            // redraws from it before that move updates it.
                            if (startPoint == null) {
                                startPoint = new PointF();
                            }
                            startPoint.x = event.getX();
                            startPoint.y = event.getY();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (BabyProLiveViewActivity.isShowDrawView && 2 == flag){
                        if (endPoint == null) {
                            endPoint = new PointF();
                        }
                        endPoint.x = event.getX();
                        endPoint.y = event.getY();
                        updateSelection();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The lift position is stored without calling updateSelection, so the drawn
                    // rectangle stays as it was at the last move.
                    if (BabyProLiveViewActivity.isShowDrawView && 2 == flag){
                        if (endPoint == null) {
                            endPoint = new PointF();
                        }
                        endPoint.x = event.getX();
                        endPoint.y = event.getY();
                    }
                    break;
            }

        } else {
            if (BabyProLiveViewActivity.isShowDrawView && 2 == flag){
                gestureDetector.onTouchEvent(event);
            }
        }
        return true;
    }

}
