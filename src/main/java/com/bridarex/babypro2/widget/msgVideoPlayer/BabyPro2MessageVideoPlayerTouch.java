/*
 * Adds touch handling to the player base. A short press toggles the bottom control bar, and in
 * full screen the top title bar too, with slide animations. On a down touch inside the video area,
 * but outside a visible control bar, the view intercepts the gesture from its children. Every
 * touch event is first forwarded to videoPlayer. The toggle is posted to ControlHandler as message
 * 1, so it runs after the current event is handled. The handler holds the view only weakly.
 */
package com.bridarex.babypro2.widget.msgVideoPlayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;

public abstract class BabyPro2MessageVideoPlayerTouch extends BabyPro2MessageVideoPlayerBase {
	/**
	 * Created in bindViews, so it is null until binding has run.
	 */
	public ControlHandler controlHandler;
	public boolean tapDetected;
	public long touchDownTime;
	public long touchUpTime;
	/**
	 * downEvent and upEvent are copies taken from MotionEvent.obtain; the previous copy is
	 * recycled before it is replaced.
	 */
	public MotionEvent downEvent;
	public MotionEvent upEvent;
	public static class ControlHandler extends Handler {
		/**
		 * The weak reference lets the view be collected while a message is still queued; in that
		 * case handleMessage does nothing.
		 */
		public final WeakReference<BabyPro2MessageVideoPlayerTouch> touchRef;

		public ControlHandler(BabyPro2MessageVideoPlayerTouch touch) {
			touchRef = new WeakReference<BabyPro2MessageVideoPlayerTouch>(touch);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BabyPro2MessageVideoPlayerTouch touch = touchRef.get();
			if (touch != null && msg.what == 1) {
				touch.setControlsShown(!isControlsShown(touch));
			}
		}
	}
	/**
	 * Starts true to match the bars, which are visible after inflation.
	 */
	public boolean controlsShown = true;//控制条是否显示，默认显示控制条

	public static boolean isControlsShown(BabyPro2MessageVideoPlayerTouch touch) {
		return touch.controlsShown;
	}

	public BabyPro2MessageVideoPlayerTouch(Context context) {
		super(context);
	}

	public BabyPro2MessageVideoPlayerTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BabyPro2MessageVideoPlayerTouch(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void bindViews(View rootView) {
		super.bindViews(rootView);
		// Making the view clickable makes the default onTouchEvent accept ACTION_DOWN, so this
		// view receives the rest of the gesture.
		setClickable(true);//设置RL控件能相应事件
		controlHandler = new ControlHandler(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

	}

	//顶部栏消失
	public final void hideTopBar(long duration) {
		// Moves from 0 to -1 times its own height, which slides the bar up out of sight. The bar
		// is set to GONE only when the animation ends, because the animation alone does not change
		// layout.
		Animation transition = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		transition.setDuration(duration);
		topTitleLayout.startAnimation(transition);
		transition.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				topTitleLayout.setVisibility(GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	//顶部栏显示
	public final void showTopBar(long duration) {
		// The bar is made visible first so the slide from -1 to 0 height is drawn.
		topTitleLayout.setVisibility(View.VISIBLE);
		Animation transition = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
		transition.setDuration(duration);
		topTitleLayout.startAnimation(transition);
	}

	//底部显示
	public final void showBottomBar(long duration) {
		bottomControlLayout.setVisibility(View.VISIBLE);
		// Slides up from one bar height below its place.
		Animation transition = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		transition.setDuration(duration);
		bottomControlLayout.startAnimation(transition);
	}

	//底部消失
	public final void hideBottomBar(long duration) {
		Animation transition = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
		transition.setDuration(duration);
		bottomControlLayout.startAnimation(transition);
		transition.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomControlLayout.setVisibility(GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	public void setControlsShown(boolean show) {
		// An unchanged value returns at once, so no animation is repeated. For example,
		// showLoading calling this while the controls are already shown does nothing.
		if (controlsShown == show) {
			return;
		}
		controlsShown = show;
		if (show) {
			// The top bar animates only in full screen, while the bottom bar always does; both
			// take 300 ms.
			if (fullScreen) {
				showTopBar(300);
			}
			showBottomBar(300);
		} else {
			if (fullScreen) {
				hideTopBar(300);
			}
			hideBottomBar(300);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (null != videoPlayer) {
			// Forwarded before any tap logic, so the video view sees every event.
			videoPlayer.dispatchTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (downEvent != null) {
				downEvent.recycle();
			}
			// A copy is kept because the event passed in may be reused by the system after this
			// call returns.
			downEvent = MotionEvent.obtain(event);
			touchDownTime = System.currentTimeMillis();
			tapDetected = isTapGesture(upEvent, downEvent);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (upEvent != null) {
				upEvent.recycle();
			}
			upEvent = MotionEvent.obtain(event);
			touchUpTime = System.currentTimeMillis();
			// While loading, taps do not toggle the controls.
			if (loading) {
				return super.onTouchEvent(event);
			}
			long timeOff = touchUpTime - touchDownTime;
			// A down at 1000 ms and an up at 1250 ms give 250, which toggles the controls; 350
			// would not.
			if (timeOff > 300) {
				return super.onTouchEvent(event);
			}
			controlHandler.sendEmptyMessage(1);
		}
		return super.onTouchEvent(event);
	}



	public final boolean isTapGesture(MotionEvent upEvent, MotionEvent downEvent) {
		// Compares the previous up with the current down. It returns true when the second press
		// comes within 200 ms and less than 100 px away. For example, dx 60 and dy 80 give 3600 +
		// 6400 = 10000, which is not below 10000, so the result is false.
		if (upEvent == null || downEvent == null) {
			return false;
		}
		long eventTime = downEvent.getEventTime() - upEvent.getEventTime();
		if (eventTime > 200) {
			return false;
		}
		int dx = ((int) upEvent.getX()) - ((int) downEvent.getX());
		int dy = ((int) upEvent.getY()) - ((int) downEvent.getY());
		return (dx * dx + dy * dy < 10000);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int x = 0;
		int y = 0;
		// Only ACTION_DOWN reads coordinates and runs the tests below; other actions use default
		// dispatch.
		if (ev.getAction() != MotionEvent.ACTION_DOWN) {
			return super.onInterceptTouchEvent(ev);
		}
		// Raw screen coordinates, the same kind that getLocationOnScreen gives in isPointInView.
		x = (int) ev.getRawX();
		y = (int) ev.getRawY();
		// The bars are checked before the video area so their buttons still get their touches.
		if (null != topTitleLayout && topTitleLayout.isShown() && isPointInView(topTitleLayout, x, y)) {
			return super.onInterceptTouchEvent(ev);
		}
		if (null != bottomControlLayout && bottomControlLayout.isShown() && isPointInView(bottomControlLayout, x, y)) {
			return super.onInterceptTouchEvent(ev);
		}

		// Returning true takes the gesture from the children, so onTouchEvent here handles it.
		if (null != videoArea && videoArea.isShown() && isPointInView(videoArea, x, y)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public final boolean isPointInView(View v, int x, int y) {
		if (null == v) {
			return false;
		}
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];
		// Uses the measured size, and all four edges count as inside. A view at left 0 with width
		// 100 contains x = 100.
		int right = left + v.getMeasuredWidth();
		int bottom = top + v.getMeasuredHeight();
		int mLeft = left;
		int mRight = right;
		int mTop = top;
		int mBottom = bottom;
		if (y < mTop || y > mBottom) {
			return false;
		}
		if (x < mLeft || x > mRight) {
			return false;
		}
		return true;
	}
}
