/*
 * Draws a user-marked region in one of two styles chosen by mode. Modes 1 and 3 collect up to six
 * tapped points, reorder them with convexHull and draw a numbered closed outline; modes 2 and 4
 * build a rectangle from two corner points. onTouchEvent writes the corners, updateTrackedRect
 * turns them into trackedRect through rectFromPoints and setUnTrackedRectF, and onDraw paints the
 * result. In mode 4, onDraw also records the icon hit areas that later touches test, and nothing
 * changes while drawEnabled is false.
 */
package com.bridarex.babypro2.view;

import android.annotation.SuppressLint;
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
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bridarex.babypro2.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 自定义View
 *   可以绘制矩形框(模式2、4),或由最多6个点构成的凸多边形(模式1、3)
 */
public class DrawViewPro extends View {

    /**
     * Dashes 20 units long with 20-unit gaps; init puts this on strokePaint, but both rectangle
     * branches of onDraw replace it with null, so the outline stays solid after the first such
     * draw.
     */
    public final PathEffect dashEffect = new DashPathEffect(new float[]{20, 20}, 0);

    /**
     * 是否开启抗锯齿(默认不开启)
     */
    public boolean antiAlias = false;

    /**
     * true则可以绘制
     */
    public boolean drawEnabled;
    /**
     * 模式2下按下和移动时的坐标
     */
    public final PointF startPoint = new PointF();
    /**
     * Holds the last ACTION_MOVE position; a new ACTION_DOWN does not reset it, but the rectangle
     * is rebuilt only after the next move has overwritten it.
     */
    public final PointF moveToPoint = new PointF();
    /**
     * 模式4下矩形的两个对角点
     */
    public final PointF handlePoint = new PointF();
    /**
     * Together with handlePoint it defines the mode 4 rectangle; setUnTrackedRectF rewrites both
     * to the top-left and bottom-right corners after every rebuild.
     */
    public final PointF dragHandlePoint = new PointF();
    /**
     * 点的集合
     */
    public final ArrayList<Point> points = new ArrayList<>();

    /**
     * 1/3-点绘制
     * 2-矩形绘制/4-带移动和缩放按钮的矩形绘制
     */
    public int mode = 0;
    /**
     * Created in init with a dashed stroke of width handleSize; the rectangle branches of onDraw
     * overwrite its colour, dash and width in place, so a mode 4 draw after a mode 2 draw keeps
     * width 3.
     */
    public Paint strokePaint;
    public Paint textPaint;
    /**
     * Twice the scaled density in pixels, for example 6 at a density of 3; used as the initial
     * stroke width and as the inset when rectFromPoints pulls an edge back inside.
     */
    public float handleSize;
    /**
     * Null until a rectangle is built or set, and again after clearTrackedRect; onDraw skips the
     * rectangle while it is null.
     */
    public RectF trackedRect;
    /**
     * Width and height of the last stored rectangle, recomputed only by setUnTrackedRectF;
     * isLargeEnough and the mode 4 move drag read them.
     */
    public float rectWidth;
    public float rectHeight;
    /**
     * true则处理绘制的触摸事件
     * false则只在模式2下识别单击
     */
    public boolean selectable=true;
    /**
     * Fed only while selectable is false, in mode 2 with drawing enabled.
     */
    public GestureDetector gestureDetector;

    public DrawViewPro(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DrawViewPro(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawViewPro(Context context) {
        super(context);
        init();
    }

    public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            DrawViewPro.getFollowRectListener(DrawViewPro.this);
            return true;
        }
    };

    /**
     * 监听器不会被保存,始终返回null
     */
    public static OnFollowRectListener getFollowRectListener(DrawViewPro view) {
        return null;
    }

    public ArrayList<Point> getPoints() {
        return points;
    }

    /**
     * 构建凸包,点的个数不少于3个时把集合重新排成多边形的顺序
     *
     * @param hull 点的集合
     */
    public final void convexHull(ArrayList<Point> hull) {
        //把所有的点按照X轴的大小进行从小到大的冒泡排序（找到最左下方的点的过程）
        for (int i = 0; i < hull.size(); i++) {
            // Each pass i swaps smaller entries into slot i, so the list ends sorted by x and then
            // by y; (50,150),(0,100),(50,50) becomes (0,100),(50,50),(50,150).
            for (int j = i + 1; j < hull.size(); j++) {
                if (hull.get(i).x > hull.get(j).x) {
                    Collections.swap(hull, i, j);
                } else if (hull.get(i).x == hull.get(j).x && hull.get(i).y > hull.get(j).y) {
                    //X轴的值相等时，比较Y轴大小
                    Collections.swap(hull, i, j);
                }
            }
        }
        if (hull.size() >= 3) {
            //选定最左边和最右边的点
            ArrayList<Point> min_max = new ArrayList<>();
            ArrayList<Point> max_min;
            max_min = new ArrayList<>();
            //求出最左边和最右边两个点的直线的斜率和截距
            int end = hull.size() - 1;
            // The cast comes before the division so the slope keeps its fraction; the line joins
            // the leftmost and rightmost points, so (0,100) and (100,100) give k = 0 and b = 100.
            float k = (float) (hull.get(end).y - hull.get(0).y) / (hull.get(end).x - hull.get(0).x);
            float b = hull.get(0).y - k * hull.get(0).x;
            Point p0 = hull.get(0);
            Point p1 = hull.get(end);
            // Skips both end points. Inner points whose y is at or below the line's value, which
            // is higher on screen where y grows downward, go to min_max and the rest to max_min;
            // against b = 100, (50,50) goes to min_max and (50,150) to max_min.
            for (int i = 1; i < end; i++) {
                //判断点相对于中间直线的位置
                if (hull.get(i).y <= k * hull.get(i).x + b) {
                    //放到直线上方
                    min_max.add(hull.get(i));
                } else {
                    //放到直线下方
                    max_min.add(hull.get(i));
                }
            }
            // Rebuilds the caller's list in place as leftmost point, upper side left to right,
            // rightmost point, then lower side right to left; the example yields
            // (0,100),(50,50),(100,100),(50,150).
            hull.clear();
            hull.add(p0);
            if (min_max.size() > 0) {
                hull.addAll(min_max);//加入上侧
            }
            hull.add(p1);
            //从右往左
            if (max_min.size() > 0) {
                // Reversed so the lower side runs back toward the leftmost point, letting the
                // closing edge in onDraw join the last point to the first.
                for (int j = max_min.size() - 1; j >= 0; j--) {
                    hull.add(max_min.get(j));//加入下侧
                }
            }
        }
    }

    /**
     * 清除所有点
     */
    public void clearPoints() {
        points.clear();
        // postInvalidate rather than invalidate, so this may be called from a thread other than
        // the UI thread.
        postInvalidate();
    }

    public void clearTrackedRect() {
        trackedRect = null;
        postInvalidate();
    }

    /**
     * Centres the move icon on the rectangle's bottom-left corner and stores a hit area twice the
     * icon's size around that corner; a 48 by 48 icon at (100,300) gives moveHandleRect
     * (52,252)-(148,348). The icon is loaded again on every call.
     */
    public final void drawMoveHandle(Canvas canvas, Rect trackedRect) {
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawableForDensity(R.drawable.icon_move, 0, null);
        float w = drawable.getBitmap().getWidth();
        float h = drawable.getBitmap().getHeight();
        canvas.drawBitmap(drawable.getBitmap(), trackedRect.left - w / 2, trackedRect.bottom - h / 2, new Paint());
        moveHandleRect = new RectF(trackedRect.left - w, trackedRect.bottom - h, trackedRect.left + w, trackedRect.bottom + h);
    }

    /**
     * Same as the move handle but at the bottom-right corner, filling zoomHandleRect.
     */
    public final void drawZoomHandle(Canvas canvas, Rect trackedRect) {
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawableForDensity(R.drawable.icon_zoom, 0, null);
        float w = drawable.getBitmap().getWidth();
        float h = drawable.getBitmap().getHeight();
        canvas.drawBitmap(drawable.getBitmap(), trackedRect.right - w / 2, trackedRect.bottom - h / 2, new Paint());
        zoomHandleRect = new RectF(trackedRect.right - w, trackedRect.bottom - h, trackedRect.right + w, trackedRect.bottom + h);
    }

    public int getFlag() {
        return mode;
    }

    public RectF getRectF() {
        return trackedRect;
    }

    public interface OnFollowRectListener {
    }

    /**
     * Both are written only while drawing a mode 4 rectangle; they stay null until then and are
     * not cleared by clearTrackedRect, so they keep the last drawn positions.
     */
    public RectF zoomHandleRect;
    public RectF moveHandleRect;

    public void setOnFollowRectListener(OnFollowRectListener listener) {
    }

    /**
     * The casts truncate toward zero, so 10.9 becomes 10 and -0.5 becomes 0.
     */
    public final Rect toRect(RectF r) {
        return new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
    }

    /**
     * Orders the two points into left, top, right and bottom, so either may be the first corner,
     * then pulls any edge past the view back inside by handleSize / 2. With handleSize 6 and width
     * 1080, left -10 becomes 3 and right 1100 becomes 1077; an edge exactly on the border is kept.
     */
    public final RectF rectFromPoints(PointF firstPoint, PointF secondPoint) {
        float left = Math.min(firstPoint.x, secondPoint.x);
        float top = Math.min(firstPoint.y, secondPoint.y);
        float right = Math.max(firstPoint.x, secondPoint.x);
        float bottom = Math.max(firstPoint.y, secondPoint.y);
        if (left < 0) {
            left = handleSize / 2;
        }
        if (top < 0) {
            top = handleSize / 2;
        }
        if (right > getWidth()) {
            right = getWidth() - handleSize / 2;
        }
        if (bottom > getHeight()) {
            bottom = getHeight() - handleSize / 2;
        }
        return new RectF(left, top, right, bottom);
    }

    public final void init() {
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setPathEffect(dashEffect);
        // scaledDensity includes the user's font scale, so this width also grows with the system
        // text size setting.
        handleSize = 2 * getContext().getResources().getDisplayMetrics().scaledDensity;
        strokePaint.setStrokeWidth(handleSize);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.RED);
        // Set in raw pixels, so the point numbers look smaller on denser screens.
        textPaint.setTextSize(24);
    }

    /**
     * Edges count as inside, so a touch exactly on rect.right still hits.
     */
    public final boolean isInsideRect(float x, float y, RectF rect) {
        if (x < rect.left) {
            return false;
        }
        if (x > rect.right) {
            return false;
        }
        if (y > rect.bottom) {
            return false;
        }
        if (y < rect.top) {
            return false;
        }
        return true;
    }

    /**
     * Both sides must exceed 100 pixels; below that the mode 4 icons are ignored, and touches on
     * them start or stretch the rectangle instead.
     */
    public final boolean isLargeEnough() {
        return rectWidth > 100 && rectHeight > 100;
    }

    /**
     * Changing mode clears neither points nor trackedRect; each stays and reappears when its mode
     * is set again.
     */
    public void setFlag(int flag) {
        this.mode = flag;
    }

    /**
     * 设置是否可以绘制
     *
     * @param draw true则可以绘制
     */
    public void setDrawFlag(boolean draw) {
        this.drawEnabled = draw;
    }

    public void setSelectable(boolean s){
        this.selectable=s;
    }

    /**
     * Picks the corner pair for the current mode; in any other mode an empty RectF at the origin
     * is passed on and stored.
     */
    public final void updateTrackedRect() {
        if (mode == 2 && (startPoint == null || moveToPoint == null)) {
            return;
        }
        if (mode == 4 && (handlePoint == null || dragHandlePoint == null)) {
            return;
        }

        RectF rectF = new RectF();
        if (mode == 2) {
            rectF = rectFromPoints(startPoint, moveToPoint);
        } else if (mode == 4) {
            rectF = rectFromPoints(handlePoint, dragHandlePoint);
        }
        // Goes through setUnTrackedRectF so handlePoint, dragHandlePoint and the stored size are
        // rewritten from the clamped, normalized rectangle.
        setUnTrackedRectF(rectF);
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returns before any drawing, so turning drawing off hides the shapes without clearing
        // them.
        if (!drawEnabled) {
            return;
        }

        if (1 == mode || 3 == mode) {
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setStyle(Paint.Style.FILL);
            // drawPoint uses the stroke width, so each point appears as a 30-pixel mark.
            p.setStrokeWidth(30);

            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            for (int i = 0; i < points.size(); i++) {
                //绘制点和序号
                canvas.drawPoint(points.get(i).x, points.get(i).y, p);
                // The offset (bottom - top) / 2 - bottom shifts the baseline so the number is
                // vertically centred on its point.
                canvas.drawText(String.valueOf(i + 1), points.get(i).x, points.get(i).y + ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom), textPaint);
            }

            // With fewer than three points only the marks are shown, since two points cannot
            // enclose an area.
            if (points.size() < 3) {
                return;
            }
            Paint p1 = new Paint();
            //是否抗锯齿
            p1.setAntiAlias(true);
            //设置画笔的颜色为白色
            p1.setColor(Color.WHITE);
            //宽度3个像素
            p1.setStrokeWidth(3);
            p1.setStyle(Paint.Style.STROKE);

            Path mPath = new Path();
            //下面绘制线
            for (int i = 0; i < points.size() - 1; i++) {
                mPath.moveTo(points.get(i).x, points.get(i).y);
                mPath.lineTo(points.get(i + 1).x, points.get(i + 1).y);
            }
            //下面绘制封闭区域
            mPath.moveTo(points.get(points.size() - 1).x, points.get(points.size() - 1).y);
            mPath.lineTo(points.get(0).x, points.get(0).y);

            canvas.drawPath(mPath, p1);

            for (int i = 0; i < points.size(); i++) {
                //在连线上方重新绘制点和序号
                canvas.drawPoint(points.get(i).x, points.get(i).y, p);
                canvas.drawText(String.valueOf(i + 1), points.get(i).x, points.get(i).y + ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom), textPaint);
            }
        } else {
            if (mode == 2) {
                // The view must also be enabled; a disabled view keeps trackedRect but draws
                // nothing for it.
                if (isEnabled()) {
                    if (trackedRect != null) {
                        //绘制边框矩形
                        strokePaint.setColor(Color.WHITE);
                        //实线
                        strokePaint.setPathEffect(null);

                        strokePaint.setStrokeWidth(3);
                        strokePaint.setStyle(Paint.Style.STROKE);

                        Rect r = toRect(trackedRect);//矩形区域

                        canvas.drawRect(r, strokePaint);
                    }
                }
            } else if (mode == 4) {
                if (isEnabled()) {
                    RectF canvasRect = trackedRect;
                    if (canvasRect != null) {

                        Rect r = toRect(canvasRect);//矩形区域
                        strokePaint.setColor(Color.WHITE);
                        strokePaint.setPathEffect(null);
                        // setUnTrackedRectF resets antiAlias to false, so smoothing applies only
                        // if the field is set true after the last rectangle change.
                        strokePaint.setAntiAlias(antiAlias);//消除锯齿

                        //绘制边框矩形
                        canvas.drawRect(r, strokePaint);

                        // Drawn after the outline so the icons sit on top; these calls also
                        // refresh the hit areas that onTouchEvent tests.
                        drawZoomHandle(canvas, r);
                        drawMoveHandle(canvas, r);
                    }
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When not selectable, drawing touches are ignored and only mode 2 with drawing enabled
        // passes events to the tap detector.
        if (selectable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (drawEnabled) {
                        if (mode == 1 || mode== 3) {
                            // Caps the polygon at six points; further taps are dropped.
                            if (points.size() >= 6) {
                                break;
                            }
                            Point p = new Point();
                            p.set((int) (event.getX()), (int) (event.getY()));
                            points.add(p);
                            // Reordered after every tap, so the number drawn beside a point can
                            // change as points are added.
                            convexHull(points);
                            // invalidate is enough here because touch events arrive on the UI
                            // thread.
                            invalidate();
                        } else if (mode == 2) {
                            // Only the start is recorded; the rectangle appears on the first
                            // ACTION_MOVE.
                            startPoint.x = event.getX();
                            startPoint.y = event.getY();
                        } else if (mode == 4) {
                            float x = event.getX();
                            float y = event.getY();
                            // On the move icon the far corner is first set to the touch; the next
                            // move rebuilds the rectangle from the finger using the stored width
                            // and height.
                            if (isLargeEnough() && moveHandleRect != null && isInsideRect(x, y, moveHandleRect)) {
                                dragHandlePoint.x = x;
                                dragHandlePoint.y = y;
                            } else if (isLargeEnough() && zoomHandleRect != null && isInsideRect(x, y, zoomHandleRect)) {
                                // On the zoom icon the top-left corner becomes the fixed anchor,
                                // and later moves drag the other corner.
                                handlePoint.x = Math.min(handlePoint.x, dragHandlePoint.x);
                                handlePoint.y = Math.min(handlePoint.y, dragHandlePoint.y);
                            } else {
                                // Elsewhere the touch becomes a new anchor corner, even when a
                                // rectangle already exists.
                                handlePoint.x = x;
                                handlePoint.y = y;
                            }
                            // Forces at least 200 pixels between the corners on each axis by
                            // pushing dragHandlePoint right or down; corners (100,100) and
                            // (150,400) become (100,100) and (300,400).
                            if (Math.abs(handlePoint.x - dragHandlePoint.x) < 200) {
                                dragHandlePoint.x = handlePoint.x + 200;
                            }

                            if (Math.abs(handlePoint.y - dragHandlePoint.y) < 200) {
                                dragHandlePoint.y = handlePoint.y + 200;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (drawEnabled) {
                        if (mode == 2) {
                            moveToPoint.x = event.getX();
                            moveToPoint.y = event.getY();
                        } else if (mode == 4) {
                            float x = event.getX();
                            float y = event.getY();

                            // On the move icon handlePoint follows the touch and dragHandlePoint
                            // is placed rectWidth to the right and rectHeight up. When both sides
                            // are at least 200, the normalized rectangle keeps its size, with its
                            // bottom-left corner, where the move icon sits, under the finger.
                            if (isLargeEnough() && moveHandleRect != null && isInsideRect(x, y, moveHandleRect)) {
                                handlePoint.x = x;
                                handlePoint.y = y;
                                dragHandlePoint.x = x + rectWidth;
                                dragHandlePoint.y = y - rectHeight;

                            } else {
                                // Anywhere else the far corner follows the finger, resizing
                                // against handlePoint.
                                dragHandlePoint.x = x;
                                dragHandlePoint.y = y;
                            }
                            if (Math.abs(handlePoint.x - dragHandlePoint.x) < 200) {
                                dragHandlePoint.x = handlePoint.x + 200;
                            }

                            if (Math.abs(handlePoint.y - dragHandlePoint.y) < 200) {
                                dragHandlePoint.y = handlePoint.y + 200;
                            }
                        }
                        // Runs in every mode while drawing is enabled, rebuilding trackedRect and
                        // redrawing through setUnTrackedRectF.
                        updateTrackedRect();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Nothing is finalized on release; trackedRect already holds the value from
                    // the last move.
                    break;
            }
        } else if (drawEnabled && mode == 2) {
            gestureDetector.onTouchEvent(event);
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture even when
        // nothing was handled.
        return true;
    }

    /**
     * Stores r, or keeps the current trackedRect when r is null, so a null call needs a rectangle
     * already set. The corner points and rectWidth and rectHeight are then taken from it, which
     * keeps mode 4 dragging in step with a rectangle set from outside.
     */
    public void setUnTrackedRectF(RectF r) {
        antiAlias = false;
        if (r != null) {
            this.trackedRect = r;
        }
        this.handlePoint.x = this.trackedRect.left;
        this.handlePoint.y = this.trackedRect.top;
        this.dragHandlePoint.x = this.trackedRect.right;
        this.dragHandlePoint.y = this.trackedRect.bottom;
        // Corners (100,100) and (300,400) give a width of 200 and a height of 300.
        rectWidth = dragHandlePoint.x - handlePoint.x;
        rectHeight = dragHandlePoint.y - handlePoint.y;

        postInvalidate();
    }
}
