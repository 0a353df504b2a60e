/*
 * Adds tap-to-toggle control bars to the video player view. On a press over the visible video
 * area, onInterceptTouchEvent claims the gesture so that onTouchEvent sees it, unless the press
 * lands on a shown top or bottom bar. onTouchEvent times the press, and a short release posts
 * message 1 to TouchHandler, which flips controlsShown through setControlsShown. setControlsShown
 * slides the bars in or out. touchHandler is created only in findViews, so that must run before
 * any release reaches onTouchEvent.
 */
package com.landador.obvera.widget.msgVideoPlayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;

public abstract class MessageVideoPlayerTouch extends MessageVideoPlayerBase {

	public boolean controlsShown = true;
	public long downTime;
	public long upTime;
	public TouchHandler touchHandler;
	public MotionEvent downEvent;
	public MotionEvent upEvent;
	public boolean isTapCandidate;

	@Override
	public void onClick(View view) {
		super.onClick(view);
	}

	@Override
	public void findViews(View view) {
		super.findViews(view);
		this.setClickable(true);
		touchHandler= new TouchHandler(this);
	}

	/**
	 * 显示topBar
	 */
	public final void showTopBar(long animationDuration) {
		topTitleLayout.setVisibility(View.VISIBLE);
		// Type 2 is relative to parent and type 1 relative to self, so X stays put while Y moves
		// from one bar height above down to its place.
		Animation topAiniamtion = new TranslateAnimation(2, 0, 2, 0, 1, -1, 1, 0);
		topAiniamtion.setDuration(animationDuration);
		topTitleLayout.startAnimation(topAiniamtion);
	}

	/**
	 * 隐藏topBar
	 */
	public final void hideTopBar(long animationDuration) {
		Animation topAnimation = new TranslateAnimation(2, 0, 2, 0, 1, 0, 1, -1);
		topAnimation.setDuration(animationDuration);
		// Without the end listener the bar would reappear once the animation finishes, because the
		// animation only moves the drawing and never changes visibility.
		topTitleLayout.startAnimation(topAnimation);
		topAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				topTitleLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 显示bottomBar
	 */
	public final void showBottomBar(long animationDuration) {
		bottomControlLayout.setVisibility(View.VISIBLE);
		Animation bottomBarAnimation = new TranslateAnimation(2, 0, 2, 0, 1, 1, 1, 0);
		bottomBarAnimation.setDuration(animationDuration);
		bottomControlLayout.startAnimation(bottomBarAnimation);
	}

	/**
	 * 隐藏bottomBar
	 */
	public final void hideBottomBar(long animationDuration) {
		Animation bottomBarAnimation = new TranslateAnimation(2, 0, 2, 0, 1, 0, 1, 1);
		bottomBarAnimation.setDuration(animationDuration);
		bottomControlLayout.startAnimation(bottomBarAnimation);
		bottomBarAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomControlLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Measures the gap from the previous release to the new press, not one press's length. Both
	 * must be within 200 ms and under 100 px apart; dx=60, dy=80 gives 3600+6400=10000, which is
	 * not below 10000, so it fails.
	 */
	public final boolean isTapGesture(MotionEvent upEvent, MotionEvent downEvent) {
		boolean isTap = false;
		if (upEvent != null && downEvent != null) {
			if (downEvent.getEventTime() - upEvent.getEventTime() <= 200) {
				int dx = (int) upEvent.getX() - (int) downEvent.getX();
				int dy = (int) upEvent.getY() - (int) downEvent.getY();
				isTap = (dx * dx + dy * dy) < 100 * 100;
			}
		}
		return isTap;
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int x = 0;
		int y = 0;
		// Only ACTION_DOWN fills raw screen coordinates and runs the tests below; other actions
		// use default dispatch.
		if(ev.getAction() != MotionEvent.ACTION_DOWN){
			return super.onInterceptTouchEvent(ev);
		}
		// Raw screen coordinates match the screen location that isPointInView reads from
		// getLocationOnScreen.
		x = (int) ev.getRawX();
		y = (int) ev.getRawY();
		// The bars are checked before the video area, so a bar lying over the video still gets its
		// own touches.
		if(topTitleLayout != null && topTitleLayout.isShown() && isPointInView(topTitleLayout, x, y)){
			return super.onInterceptTouchEvent(ev);
		}

		if(bottomControlLayout != null && bottomControlLayout.isShown() && isPointInView(bottomControlLayout, x, y)){
			return super.onInterceptTouchEvent(ev);
		}

		if(videoArea != null && videoArea.isShown() && isPointInView(videoArea, x,y)){
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The framework reuses the event it passes in, so a copy is obtained to keep the press
			// for the next isTapGesture call.
			downEvent = MotionEvent.obtain(ev);
			downTime = System.currentTimeMillis();
			isTapCandidate = isTapGesture(upEvent, downEvent);
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			upEvent = MotionEvent.obtain(ev);
			upTime = System.currentTimeMillis();
			if (isLoading) {
				return super.onTouchEvent(ev);
			}

			//如果按下的时间大于预定的时间，则不是点击事件
			if (upTime - downTime > 300) {
				return super.onTouchEvent(ev);
			}

			// The toggle runs later, when the handler's looper delivers the message, not during
			// this dispatch.
			touchHandler.sendEmptyMessage(1);
		}
		return super.onTouchEvent(ev);
	}

	public final boolean isPointInView(View view, int x, int y) {
		if (view == null) {
			return false;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);

		int viewX = location[0];
		int viewY = location[1];

		// The bounds are inclusive and use measured size; a view at y=100 with height 200 accepts
		// y from 100 to 300.
		if (x < viewX || x > view.getMeasuredWidth() + viewX || y < viewY || y > viewY + view.getMeasuredHeight()) {
			return false;
		}
		return true;
	}


	public void setControlsShown(boolean controlsShown) {

		// Returns early when nothing changes, so repeated calls never restart an animation.
		if (this.controlsShown == controlsShown) {
			return;
		}
		this.controlsShown = controlsShown;
		if (controlsShown) {
			// The top bar is animated only in full screen; the bottom bar follows every change.
			if (isFullScreen) {
				showTopBar(300);
			}
			showBottomBar(300);
		} else {
			if (isFullScreen) {
				hideTopBar(300);
			}
			hideBottomBar(300);
		}
	}


	public MessageVideoPlayerTouch(Context context) {
		super(context);
	}

	public MessageVideoPlayerTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageVideoPlayerTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static class TouchHandler extends Handler {
		/**
		 * The weak reference keeps queued messages from holding the view alive; once the view is
		 * collected, its messages are ignored.
		 */
		public final WeakReference<MessageVideoPlayerTouch> touchRef;

		public TouchHandler(MessageVideoPlayerTouch myfrag) {
			touchRef = new WeakReference<MessageVideoPlayerTouch>(myfrag);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MessageVideoPlayerTouch athis = touchRef.get();
			if (athis != null) {
				if (msg.what == 1) {
					athis.setControlsShown(!athis.controlsShown);
				}
			}
		}
	}
}
