/*
 * Turns touches on a VideoMonitor into pinch zoom, drag panning, taps and camera pan-tilt
 * commands. Every event goes first to a GestureDetector and a ScaleGestureDetector. Pinches
 * rescale a shared Matrix between 1x and 5x and drags translate it. After each change the matrix
 * is pulled back so the image covers the view or is centred in it, and then monitor.setTransform
 * applies it. A fling at 1x sends a PTZ control to the camera given by setCamera, and taps reach
 * the monitor's listener through OnClick.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.tutk.utils.LogUtils;

public class MonitorTouchListener implements View.OnTouchListener {
	private final String TAG = "ViewMontorListener";
	private VideoMonitor monitor;

	public MonitorTouchListener(Context context, VideoMonitor monitor) {
		this.monitor = monitor;
		this.context = context;
		initDetectors();
	}

	private Context context;

	// 处理缩放
	private ScaleGestureDetector scaleDetector = null;
	// 处理手势识别
	private GestureDetector gestureDetector = null;

	// 云台
	private Camera camera;
	/**
	 * Stays -1 until setCamera is called; onFling sends nothing while this is negative or camera
	 * is null.
	 */
	private int cameraIndex = -1;

	// 缩放、平移
	private float lastCenterX;
	/**
	 * The previous pointer centroid and count. onTouch resets the centroid whenever the count
	 * changes, so adding or lifting a finger does not make the pan jump.
	 */
	private float lastCenterY;
	private int lastPointerCount;

	// 是否可以垂直平移
	private boolean canMoveVertically = true;

	// 是否可以水平平移
	private boolean canMoveHorizontally = true;

	/**
	 * Set during a pinch so the fling that ends it does not move the camera; it is cleared on the
	 * next ACTION_DOWN or by the first fling seen back at 1x.
	 */
	private boolean ignoreFling = false;

	private PointF lastDownPoint = new PointF();
	/**
	 * True from ACTION_DOWN until the finger moves more than 10 px horizontally; if it is still
	 * set when a pointer lifts, the touch counts as a click.
	 */
	private boolean clickPending = false;

	// 允许缩放的最大倍数
	private final float MAX_SCALE = 5.0f;
	// 允许缩放的最小倍数
	private final float MIN_SCALE = 1.0f;

	// 矩阵变换
	private final Matrix matrix = new Matrix();

	/**
	 * Scratch array for Matrix.getValues. Index 0 is the x scale, which equals the y scale because
	 * only uniform postScale is applied.
	 */
	private float[] matrixValues = new float[9];
	private final int ZERO_VALUE = 0;
	private final int ONE_VALUE = 1;
	private final int TWO_VALUE = 2;

	// ptz的速度
	private final int PTZ_SPEED = 8;
	private final int TIMEOUT_MS = 1500;

	// 判断移动的距离
	private final int SWIPE_THRESHOLD = 100;
	private final int RESET_VALUE = 0;
	private Handler handler = null;

	private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			ignoreFling = true;
			float currentScale = getScale();
			float factor = detector.getScaleFactor();

			// Acts only when zooming in below the maximum or out above the minimum. The factor is
			// then cut so the result lands exactly on the limit: scale 4 with factor 1.5 would
			// give 6, so factor becomes 5 / 4 = 1.25.
			if ((currentScale < MAX_SCALE && factor > 1.0f) || (currentScale > MIN_SCALE && factor < 1.0f)) {

				if (currentScale * factor < MIN_SCALE) {
					factor = MIN_SCALE / currentScale;
				}

				if (currentScale * factor > MAX_SCALE) {
					factor = MAX_SCALE / currentScale;
				}

				LogUtils.I(TAG, "scaleFactor = " + factor + ", X = " + detector.getFocusX() + ", Y = " + detector.getFocusY());
				// Scales about the pinch focus, then centerImage removes any gaps before the
				// matrix goes to the monitor.
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				centerImage();
				monitor.setTransform(matrix);
			}
			return true;
		}

	};

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		// e1的参数则是用户按下时的MotionEvent参数，e2则是当前用户放开时的MotionEvent参数。velocityX以及velocityY的正负分别对应着左右运动与上下运动
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			LogUtils.I(TAG, "[onFling]");
			// A fling drives the camera only at exactly 1x; when zoomed, drags pan the image
			// instead.
			if (getScale() != MIN_SCALE) {
				LogUtils.I(TAG, "[onFling]-return 1");
				return false;
			}

			if (ignoreFling && getScale() == MIN_SCALE) {
				ignoreFling = false;
				LogUtils.I(TAG, "[onFling]-return 2");
				return false;
			}

			LogUtils.I(TAG, "[onFling]     !!");

			LogUtils.I(TAG, "velocityX: " + Math.abs(velocityX) + ", velocityY: " + Math.abs(velocityY));
			// A swipe needs more than 100 px of travel and a non-zero speed. The x tests run
			// first, so a diagonal swipe past both thresholds is sent as a horizontal command.
			// Right-to-left sends byte 3, left-to-right sends 6, upward sends 1 and downward sends
			// 2, each at speed 8, as ioType 4097 on cameraIndex.
			if ((e1.getX() - e2.getX()) > SWIPE_THRESHOLD && Math.abs(velocityX) > RESET_VALUE) {
				if (camera != null && cameraIndex >= 0) {
					camera.TK_sendIOCtrlToChannel(cameraIndex, 4097,
							AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) PTZ_SPEED, (byte) ZERO_VALUE, (byte) ZERO_VALUE, (byte) ZERO_VALUE, (byte) ZERO_VALUE));
				}
			} else if ((e2.getX() - e1.getX()) > SWIPE_THRESHOLD && Math.abs(velocityX) > RESET_VALUE) {
				if (camera != null && cameraIndex >= 0) {
					camera.TK_sendIOCtrlToChannel(cameraIndex, 4097,
							AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) PTZ_SPEED, (byte) ZERO_VALUE, (byte) ZERO_VALUE, (byte) ZERO_VALUE, (byte) ZERO_VALUE));
				}

			} else if ((e1.getY() - e2.getY()) > SWIPE_THRESHOLD && Math.abs(velocityY) > RESET_VALUE) {
				if (camera != null && cameraIndex >= 0) {
					camera.TK_sendIOCtrlToChannel(cameraIndex, 4097,
							AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) PTZ_SPEED, (byte) ZERO_VALUE, (byte) ZERO_VALUE, (byte) ZERO_VALUE, (byte) ZERO_VALUE));
				}
			} else if ((e2.getY() - e1.getY()) > SWIPE_THRESHOLD && Math.abs(velocityY) > RESET_VALUE) {
				if (camera != null && cameraIndex >= 0) {
					camera.TK_sendIOCtrlToChannel(cameraIndex, 4097,
							AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) PTZ_SPEED, (byte) ZERO_VALUE, (byte) ZERO_VALUE, (byte) ZERO_VALUE, (byte) ZERO_VALUE));
				}
			}
			return false;
		}

	};

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// The detectors get every event before the getPTZ check, so pinch and fling handling still
		// run when it is false.
		if (null != gestureDetector) {
			gestureDetector.onTouchEvent(ev);
		}

		if (null != scaleDetector) {
			scaleDetector.onTouchEvent(ev);
		}

		if (!monitor.getPTZ()) {
			// 此时代表客户不让客户动监视器
			return false;
		}

		int pointerCount = ev.getPointerCount();
		float sumX = 0;
		float sumY = 0;

		for (int i = 0; i < pointerCount; i++) {
			sumX += ev.getX(i);
			sumY += ev.getY(i);
		}

		// Centroid of all pointers, so one-finger and two-finger drags pan by the same rule.
		float centerX = sumX / pointerCount;
		float centerY = sumY / pointerCount;

		if (pointerCount != lastPointerCount) {
			lastCenterX = centerX;
			lastCenterY = centerY;
		}

		lastPointerCount = pointerCount;
		// 获取图片缩略图的填充矩阵
		RectF matrixRectF = getImageRect();

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				ignoreFling = false;
				clickPending = true;
				// Once the scaled image is larger than the view, the parent is asked not to
				// intercept, so a scrolling container does not take the drag.
				if (matrixRectF.width() > monitor.getWidth()  || matrixRectF.height() > monitor.getHeight()  ) {

					// 如果显示的图片长度超过本身预览窗口
					monitor.getParent().requestDisallowInterceptTouchEvent(true);
				}

				lastDownPoint.set(ev.getX(), ev.getY());
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				lastPointerCount = 0;
				// 继续处理点击
			case MotionEvent.ACTION_POINTER_UP:
				if (clickPending) {
					clickPending = false;
					if (monitor.getSimpleMonitorListener() != null) {
						monitor.getSimpleMonitorListener().OnClick();
					}
				}

				break;
			case MotionEvent.ACTION_MOVE: {
				if (matrixRectF.width() > monitor.getWidth()  || matrixRectF.height() > monitor.getHeight()  ) {
					monitor.getParent().requestDisallowInterceptTouchEvent(true);
				}


				float deltaX = centerX - lastCenterX;
				float deltaY = centerY - lastCenterY;

				canMoveVertically = true;
				canMoveHorizontally = true;
				// An axis on which the image is smaller than the view cannot pan, and the flags
				// tell clampMatrixBounds to leave that axis alone.
				if (matrixRectF.width() < monitor.getWidth()  ) {

					deltaX = 0;
					canMoveHorizontally = false;
				}

				if (matrixRectF.height() < monitor.getHeight()  ) {

					deltaY = 0;
					canMoveVertically = false;
				}

				float scale = getScale();

				if (null != monitor.getSimpleMonitorListener()) {
					monitor.getSimpleMonitorListener().returnScaleLevel(scale);
				}

				// Movement is multiplied by the current scale, so a 10 px drag at 2x shifts the
				// image 20 px.
				matrix.postTranslate(deltaX * scale, deltaY * scale);

				clampMatrixBounds();
				monitor.setTransform(matrix);
				lastCenterX = centerX;
				lastCenterY = centerY;

				PointF movePoint = new PointF();
				movePoint.set(ev.getX(), ev.getY());

				// Only the horizontal distance from the down point cancels the click.
				if (Math.abs((int)movePoint.x - (int)lastDownPoint.x) > 10) {
					// 移动距離大於10
					clickPending = false;
				}

			}
			break;
			default:
				break;
		}
		return true;
	}

	/**
	 * clampMatrixBounds 約束移動的範圍
	 */
	private void clampMatrixBounds() {
		float deltaX = 0;
		float deltaY = 0;
		RectF matrixRectF = getImageRect();
		float width = monitor.getWidth()    ;
		float height = monitor.getHeight()     ;

		// The checks run top, bottom, left, right. A later check on an axis overrides the earlier
		// one, so when gaps show at both edges the bottom or right edge is snapped.
		if (matrixRectF.top > ZERO_VALUE && canMoveVertically) {
			deltaY = -matrixRectF.top;
		}

		if (matrixRectF.bottom < height && canMoveVertically) {
			deltaY = height - matrixRectF.bottom;
		}

		if (matrixRectF.left > 0 && canMoveHorizontally) {
			deltaX = -matrixRectF.left;
		}

		if (matrixRectF.right < width && canMoveHorizontally) {
			deltaX = width - matrixRectF.right;
		}

		this.matrix.postTranslate(deltaX, deltaY);
	}

	/**
	 * @return 返回图片在矩阵的位置
	 */
	private RectF getImageRect() {
		Matrix matrix = this.matrix;
		RectF rect = new RectF();
		// 回归原来的图片状态，原来Rect的百分比，进行计算取得矩阵
		rect.set(ZERO_VALUE, ZERO_VALUE, monitor.getWidth() , monitor.getHeight()  );
		// 放图片的Rect通过给予矩阵进行操作之后,原来的rect将映射到新的rect上
		matrix.mapRect(rect);
		return rect;
	}

	/**
	 * 初始化一些参数
	 */
	private void initDetectors() {
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetector(context, gestureListener);
		handler = new Handler();
	}

	/**
	 * 获取当前的图片的放大倍数
	 * 
	 * @return
	 */
	public final float getScale() {
		matrix.getValues(matrixValues);
		return matrixValues[ZERO_VALUE];
	}

	/**
	 * 重置该参数
	 */
	public final void reset() {
		if (null != matrix && null != monitor) {
			// Returns the monitor to identity, meaning 1x with no offset.
			matrix.reset();
			monitor.setTransform(matrix);
		}

	}

	public void setCamera(Camera camera, int cameraIndex) {
		this.camera = camera;
		this.cameraIndex = cameraIndex;
	}

	private void centerImage() {
		float deltaX = 0;
		float deltaY = 0;
		RectF matrixRectF = getImageRect();
		int width = monitor.getWidth() ;
		int height = monitor.getHeight() ;

		// An axis at least as large as the view is snapped so that no gap shows at either edge.
		if (matrixRectF.width() >= width) {
			if (matrixRectF.left > 0) {
				deltaX = -matrixRectF.left;
			}

			if (matrixRectF.right < width) {
				deltaX = width - matrixRectF.right;
			}
		}

		if (matrixRectF.height() >= height) {
			if (matrixRectF.top > 0) {
				deltaY = -matrixRectF.top;
			}

			if (matrixRectF.bottom < height) {
				deltaY = height - matrixRectF.bottom;
			}
		}

		// A smaller axis is centred: with view width 1000 and the image spanning 100 to 700, the
		// shift is 500 - 700 + 300 = 100, which moves it to 200 to 800.
		if (matrixRectF.width() < width) {
			// 宽度太小居中
			deltaX = width * 0.5f - matrixRectF.right + 0.5f * matrixRectF.width();
		}

		if (matrixRectF.height() < height) {
			// 高度太小居中
			deltaY = height * 0.5f - matrixRectF.bottom + 0.5f * matrixRectF.height();
		}
		matrix.postTranslate(deltaX, deltaY);
	}

}
