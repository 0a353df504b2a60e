/*
 * Provides a touch overlay that draws only while BabyLiveViewActivity.drawingMode is true, with
 * flag choosing the shape. With flag 1 or 3, taps add up to six vertices to a static point list.
 * convexHull reorders that list after each tap, and onDraw draws it as a numbered closed outline.
 * With flag 2, a drag builds a rectangle clamped to the view, and setTrackedRect can switch
 * drawing to a rectangle supplied from outside. When selectable is false, flag-2 touches go to a
 * gesture detector whose taps are only consumed.
 */
package com.landador.obvera.view;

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

import com.landador.obvera.activity.BabyLiveViewActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DrawView extends View {

	public Context context;
	/**
	 * initPaints gives strokePaint this dash, but onDraw clears it before drawing each rectangle.
	 */
	public PathEffect dashEffect= new DashPathEffect(new float[]{20,20},0);

	/**
	 * Supplied through setTrackedRect; drawn only while tracked is true.
	 */
	public RectF trackedRect;
	/**
	 * Built from the user's drag by buildRectF; drawn while tracked is false.
	 */
	public RectF unTrackedRect;

	public boolean tracked = false;
	public boolean selectable = true;// false not select; true select;
	public PointF downPoint;
	public PointF upPoint;


	public Paint strokePaint;
	/**
	 * Pixels: 2 times the screen's scaledDensity. buildRectF uses it to inset clamped edges.
	 */
	public float strokeWidth;
	public Paint textPaint;
	public Point lastPoint;
	/**
	 * Static, so every DrawView shares and edits this one list; getPoints returns the list itself.
	 */
	public static ArrayList<Point> points = new ArrayList<>();
	public GestureDetector gestureDetector;
	public List<Object> tracks=new ArrayList<>();
	/**
	 * 1 or 3 means tapped polygon, 2 means dragged rectangle; other values draw nothing.
	 */
	public int flag=0;

	public DrawView(Context context) {
		super(context);
		initPaints();
	}

	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	/**
	 * Always returns null, so the tap handler has no listener to reach.
	 */
	public static FollowRectListener getFollowRectListener(DrawView view) {
		view.getClass();
		return null;
	}

	public void clearPoints() {
		points.clear();
		postInvalidate();
		tracks.clear();
	}

	public void clearUnTrackedRect() {
		unTrackedRect = null;
		postInvalidate();
	}

	public static ArrayList<Point> getPoints() {
		return points;
	}

	/**
	 * Reorders the list in place without removing any point. It sorts by x, then by y, and splits
	 * the middle points by the line from the leftmost point O to the rightmost M. It then lists O,
	 * one side left to right, M, and the other side right to left. E.g. (0,0),(10,0),(5,-5),(5,5)
	 * becomes (0,0),(5,-5),(10,0),(5,5).
	 */
	public final void convexHull(ArrayList<Point> points) {
		int i, j;
		//点的数量
		int len = points.size();
		// 按 x（相同时按 y）从小到大排序
		for (i = 0; i < len; i++) {
			for (j = i + 1; j < len; j++) {
				if(points.get(i).x>points.get(j).x)
					Collections.swap(points, i, j);
				else if(points.get(i).x == points.get(j).x && points.get(i).y>points.get(j).y)
					Collections.swap(points, i, j);
			}
		}

		// The sort has already run, so one or two points stay in x order.
		if (points.size() < 3)
			return ;
		ArrayList<Point> s1 = new ArrayList<Point>();
		ArrayList<Point> s2 = new ArrayList<Point>();
		//将最左边的点作为极点O，直线OM的斜率K
		float K = (float) (points.get(len - 1).y - points
				.get(0).y)
				/ (float) (points.get(len - 1).x - points
				.get(0).x);
		//直线OM的截距B
		float B = (float) points.get(0).y - K
				* (float) points
				.get(0).x;
		Point P1 = points.get(0);
		Point P2 = points.get(len - 1);

		//分出两集合S1，S2。S1是在OM直线上方的点的集合，S2是在OM直线下方的点的集合。
		for (i = 1; i < len - 1; i++){
			// Screen y grows downward, so s1 takes points drawn above the line or on it.
			if (points.get(i).y <=  K
					* (float) points
					.get(i).x
					+ B) {
				s1.add(points.get(i));
			} else{
				s2.add(points.get(i));
			}
		}

		// rebuild the polygon: O, the S1 points, M, then the S2 points in reverse
		points.clear();
		points.add(P1);
		for (i = 0; i < s1.size(); i++) {
			points.add(s1.get(i));
		}
		points.add(P2);
		for (i = s2.size() - 1; i >= 0; i--) {
			points.add(s2.get(i));
		}
	}

	public RectF getRectF() {
		return unTrackedRect;
	}

	public void setTrackedRect(RectF trackedRect) {
		this.tracked = true;
		this.trackedRect = trackedRect;
		postInvalidate();
	}

	/**
	 * A null argument keeps the previous rectangle but still clears tracked and redraws.
	 */
	public void setUnTrackedRectF(RectF unTrackedRect) {
		this.tracked = false;
		if (unTrackedRect != null) {
			this.unTrackedRect = unTrackedRect;
		}
		postInvalidate();
	}


	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (BabyLiveViewActivity.drawingMode==false)
			return;
		// Vertices and their 1-based numbers are drawn before the size check, so one or two taps
		// still show.
		if(1==flag || 3==flag)
		{
			Paint paint_vertice=new Paint();
			paint_vertice.setColor(-1);
			paint_vertice.setStyle(Paint.Style.FILL);
			paint_vertice.setStrokeWidth(30);

			// The text is drawn at y + (bottom - top)/2 - bottom to center it on the point; e.g.
			// top -20 and bottom 5 give y + 7.5.
			Paint.FontMetrics fontMetrics=textPaint.getFontMetrics();

			for(int i=0;i<points.size();i++){
				canvas.drawPoint(points.get(i).x, points.get(i).y,paint_vertice);
				//Still draw the index
				canvas.drawText(String.valueOf(i+1), points.get(i).x,
						points.get(i).y + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom, textPaint);
			}
			if(points.size()<3)
				return;
			Paint paint=new Paint();
			paint.setAntiAlias(true);
			paint.setColor(-1);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);

			Path path=new Path();
			// Each edge is a separate moveTo/lineTo segment; the last one joins the final point to
			// the first to close the outline.
			for (int i=0;i<points.size()-1;i++){
				path.moveTo(points.get(i).x, points.get(i).y);
				path.lineTo(points.get(i+1).x, points.get(i+1).y);
			}
			path.moveTo(points.get(points.size()-1).x, points.get(points.size()-1).y);
			path.lineTo(points.get(0).x, points.get(0).y);

			canvas.drawPath(path,paint);

			// Drawn again so the dots and numbers sit on top of the lines.
			for(int i=0;i<points.size();i++){
				canvas.drawPoint(points.get(i).x, points.get(i).y,paint_vertice);
				//Still draw the index
				canvas.drawText(String.valueOf(i+1), points.get(i).x,
						points.get(i).y + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom, textPaint);
			}
		}
		else if(2==flag) {
			// Disabling the view hides rectangles only; polygons still draw.
			if (!isEnabled()) {
				return;
			}
			if (tracked) {
				strokePaint.setColor(-1);
				strokePaint.setPathEffect(null);
				strokePaint.setAntiAlias(true);
				strokePaint.setStrokeWidth(3f);
				strokePaint.setStyle(Paint.Style.STROKE);
				if (null != trackedRect) {
					canvas.drawRect(toRect(trackedRect), strokePaint);
				}
			} else {
				if (unTrackedRect != null) {
					strokePaint.setColor(-1);
					strokePaint.setPathEffect(null);
					strokePaint.setStrokeWidth(3f);
					strokePaint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(toRect(unTrackedRect), strokePaint);
				}
			}
		}
	}

	/**
	 * Always returns true so the view keeps getting the rest of each gesture, even when it ignores
	 * an event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(selectable) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (BabyLiveViewActivity.drawingMode == false)
						break;
					if(1==flag || 3==flag)
					{
						// Taps past six points are ignored until clearPoints. Every tap reorders
						// the whole list, so a vertex's number can change.
						if(points.size()<6) {
							Point p = new Point();
							p.set((int) event.getX(), (int) event.getY());
							lastPoint = p;
							points.add(p);
							convexHull(points);
							invalidate();
						}
					}
					else {
						// Any flag other than 1 or 3 records the drag start, though only flag 2
						// uses it.
						if (downPoint == null) {
							downPoint = new PointF();
						}
						downPoint.x = event.getX();
						downPoint.y = event.getY();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (BabyLiveViewActivity.drawingMode == false)
						break;
					// The rectangle is rebuilt on every move; ACTION_UP only stores the last
					// point.
					if(2==flag) {
						if (upPoint == null) {
							upPoint = new PointF();
						}
						upPoint.x = event.getX();
						upPoint.y = event.getY();
						updateUnTrackedRect();
					}
					break;
				case MotionEvent.ACTION_UP:
					if (BabyLiveViewActivity.drawingMode == false)
						break;
					if(2==flag) {
						if (upPoint == null) {
							upPoint = new PointF();
						}
						upPoint.x = event.getX();
						upPoint.y = event.getY();
					}
					break;
			}
		}
		else{
			if(BabyLiveViewActivity.drawingMode==false) {
				return true;
			}
			if(2==flag) {
				gestureDetector.onTouchEvent(event);
			}
		}
		return true;
	}

	/**
	 * The casts truncate toward zero, so 10.9 becomes 10 and -0.5 becomes 0.
	 */
	public final Rect toRect(RectF rectf) {
		return new Rect((int) rectf.left, (int) rectf.top, (int)
				rectf.right, (int) rectf.bottom);
	}

	/**
	 * Orders the corners so any drag direction works. Edges past 0, the width or the height are
	 * pulled half a stroke inside. For example, (50,-10) and (20,80)
	 * with stroke 4 give (20,2,50,80).
	 */
	public final RectF buildRectF(PointF p1, PointF p2) {
		float left = Math.min(p1.x, p2.x);
		float top = Math.min(p1.y, p2.y);
		float right = Math.max(p1.x, p2.x);
		float bottom = Math.max(p1.y, p2.y);
		if (left < 0) {
			left = strokeWidth / 2;
		}
		if (top < 0) {
			top = strokeWidth / 2;
		}
		// getWidth and getHeight are 0 before layout, so at that point any positive right or
		// bottom is set to -strokeWidth/2.
		if (right > getWidth()) {
			right = getWidth() - strokeWidth / 2;
		}
		if (bottom > getHeight()) {
			bottom = getHeight() - strokeWidth / 2;
		}
		return new RectF(left, top, right, bottom);
	}

	/**
	 * Runs from every constructor. gestureListener is already set, because field initializers run
	 * before the constructor body.
	 */
	public final void initPaints() {
		gestureDetector=new GestureDetector(getContext(),gestureListener);
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setPathEffect(dashEffect);
		strokeWidth = 2;
		// E.g. at scaledDensity 3 the stroke is 6 pixels.
		strokeWidth *= getContext().getResources().getDisplayMetrics().scaledDensity;
		strokePaint.setStrokeWidth(strokeWidth);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.RED);
		textPaint.setTextSize(24f);
	}

	/**
	 * Builds nothing until both drag points exist.
	 */
	public final void updateUnTrackedRect() {
		if (downPoint != null && upPoint != null) {
			setUnTrackedRectF(buildRectF(downPoint, upPoint));
		}
	}

	/**
	 * Has no methods, and setOnFollowRectListener below stores nothing.
	 */
	public interface FollowRectListener {
	}

	public void setOnFollowRectListener(FollowRectListener
												followRectListener) {
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setContext(Context context){
		this.context=context;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getFlag() {
		return flag;
	}

	public GestureDetector.SimpleOnGestureListener gestureListener=new GestureDetector.SimpleOnGestureListener(){
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// no listener is kept, so the tap is only consumed
			DrawView.getFollowRectListener(DrawView.this);
			return true;
		}
	};

}
