/*
 * Slides views in or out with TranslateAnimation and makes them blink with a repeating
 * AlphaAnimation. hideWithAnim and showWithAnim choose start and end offsets from an Anim
 * direction, and the named helpers and the numeric hide and show map onto those two. Hiding sets
 * GONE only when the slide ends, and showing sets VISIBLE before the slide starts, so the view
 * stays drawn for the whole movement.
 */
package com.bridarex.baselib.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class ViewAnimUtils {

    /**
     * The declaration order is part of the contract: hide and show index values() by direction -
     * 1, so reordering these constants changes what each code does.
     */
    public enum Anim {
        TOP_TO_BOTTOM, BOTTOM_TO_TOP, LEFT_TO_RIGHT, RIGHT_TO_LEFT
    }

    public static void hideWithAnim(final View view, Anim anim, long duration) {
        if (view == null) {
            return;
        }
        // isShown is also false when an ancestor is hidden, and in that case the view is set to
        // GONE with no animation.
        if (!view.isShown()) {
            view.setVisibility(View.GONE);
            return;
        }
        if (duration == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        TranslateAnimation translateAnimation = null;
        // anim must not be null, because switching on null throws NullPointerException. X offsets
        // are fractions of the parent's width and Y offsets are fractions of the view's own
        // height. TOP_TO_BOTTOM, for example, ends one full view height lower.
        switch (anim) {
            case TOP_TO_BOTTOM: {
                translateAnimation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 1);
                break;
            }
            case BOTTOM_TO_TOP: {
                translateAnimation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, -1);
                break;
            }
            case RIGHT_TO_LEFT: {
                translateAnimation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_PARENT, -1,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f);
                break;
            }
            case LEFT_TO_RIGHT: {
                translateAnimation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_PARENT, 1,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f);
                break;
            }
            default:
                break;
        }
        translateAnimation.setDuration(duration);
        view.startAnimation(translateAnimation);
        // The listener is attached right after startAnimation, and GONE is applied only in
        // onAnimationEnd, so the view stays visible while it slides.
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public static void showWithAnim(View view, Anim anim, long duration) {
        if (view == null) {
            return;
        }
        // A view already on screen is just set to VISIBLE with no slide. A view that is VISIBLE
        // itself but sits under a hidden parent still counts as not shown, so it gets animated.
        if (view.isShown()) {
            view.setVisibility(View.VISIBLE);
            return;
        }
        if (duration == 0) {
            view.setVisibility(View.VISIBLE);
            return;
        }

        // Visibility is set first so the view is drawn from the animation's offset start position.
        view.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnimation = null;
        switch (anim) {
            case BOTTOM_TO_TOP: {
                // The view starts one own height below its place and slides up to rest.
                translateAnimation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 1,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f);
                break;
            }
            case TOP_TO_BOTTOM: {
                translateAnimation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, -1,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f);
                break;
            }
            case RIGHT_TO_LEFT: {
                // The view starts one parent width to the right and moves left into place;
                // LEFT_TO_RIGHT mirrors this from one width to the left.
                translateAnimation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_PARENT, 1,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f);
                break;
            }
            case LEFT_TO_RIGHT: {
                translateAnimation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_PARENT, -1,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0f);
                break;
            }
            default:
                break;
        }
        translateAnimation.setDuration(duration);
        view.startAnimation(translateAnimation);
    }

    /** Slides the view down out of sight, then hides it. */
    public static void hideToBottom(View view, long duration) {
        hideWithAnim(view, Anim.TOP_TO_BOTTOM, duration);
    }

    /** Slides the view up out of sight, then hides it. */
    public static void hideToTop(View view, long duration) {
        hideWithAnim(view, Anim.BOTTOM_TO_TOP, duration);
    }

    /** Slides the view out to the right, then hides it. */
    public static void hideToRight(View view, long duration) {
        hideWithAnim(view, Anim.LEFT_TO_RIGHT, duration);
    }

    /** Shows the view sliding in from below. */
    public static void showFromBottom(View view, long duration) {
        showWithAnim(view, Anim.BOTTOM_TO_TOP, duration);
    }

    /** Shows the view sliding in from above. */
    public static void showFromTop(View view, long duration) {
        showWithAnim(view, Anim.TOP_TO_BOTTOM, duration);
    }

    /** Shows the view sliding in from the right. */
    public static void showFromRight(View view, long duration) {
        showWithAnim(view, Anim.RIGHT_TO_LEFT, duration);
    }

    /**
     * The live pages' bar slides by direction code: 1 top to bottom, 2 bottom to top, 3 left to
     * right, 4 right to left; 300 ms, as Baby2DeviceFragment runs the same bars.
     */
    public static void hide(View view, int direction) {
        // Example: hide(view, 2) gives values()[1], which is BOTTOM_TO_TOP, so the view slides up
        // out of sight. A direction outside 1 to 4 throws ArrayIndexOutOfBoundsException.
        hideWithAnim(view, Anim.values()[direction - 1], 300L);
    }

    /**
     * Example: show(view, 4) gives values()[3], which is RIGHT_TO_LEFT, so the view slides in from
     * the right over 300 ms.
     */
    public static void show(View view, int direction) {
        showWithAnim(view, Anim.values()[direction - 1], 300L);
    }

    public static void blink(View view) {
        if (view == null) {
            return;
        }
        Animation anim = view.getAnimation();
        // A new blink starts only when the view has no animation or one that has not started yet.
        // Calling this again while it blinks, or during a slide that is running, does nothing.
        if (anim == null || !anim.hasStarted()) {
            AlphaAnimation alphaAnim = new AlphaAnimation(1, 0.1f);
            alphaAnim.setDuration(1000);
            alphaAnim.setInterpolator(new LinearInterpolator());//匀速
            alphaAnim.setRepeatCount(Animation.INFINITE);
            // Fading from alpha 1 to 0.1 takes 1000 ms and REVERSE brings it back, so one full
            // pulse takes 2 s. With INFINITE repeats, nothing here ever stops it.
            alphaAnim.setRepeatMode(Animation.REVERSE);
            view.startAnimation(alphaAnim);
        }
    }
}
