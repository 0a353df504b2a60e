/*
 * Spins a view endlessly around its own centre at constant speed, one turn every six seconds,
 * keeping the final transform.
 */
package com.bridarex.happy_music.view

import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

class CircleRotateAnimation : RotateAnimation(0f, 359f, RELATIVE_TO_SELF, 0.5f, RELATIVE_TO_SELF, 0.5f) {
    init {
        interpolator = LinearInterpolator()
        duration = 6 * 1000
        repeatCount = INFINITE
        fillAfter = true
        startOffset = 10
    }
}
