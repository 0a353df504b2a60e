/*
 * Shows a row of dot images marking a position among sum items, with the selected dot drawn wider.
 * The indicaor_layout layout is inflated into this LinearLayout, and the dots go into its child
 * with id indicator. updateView stores the selected index and count, and it rebuilds every dot
 * only when either value changes. removeAllViews is overridden so that clearing removes just the
 * dots and leaves the inflated layout in place.
 */
package com.bridarex.happy_music.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.bridarex.happy_music.R

import androidx.core.content.ContextCompat

class CircleIndicator : LinearLayout {
    private var container: LinearLayout? = null
    private var selected = 0
    private var sum = 0
    /**
     * Kept for building the dot ImageViews and loading their drawables.
     */
    private var context: Context

    constructor(context: Context) : super(context) {
        this.context = context
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.context = context
        init(context)
    }

    private fun init(context: Context?) {
        LayoutInflater.from(context).inflate(R.layout.indicaor_layout, this)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        container = findViewById(R.id.indicator)
    }

    override fun removeAllViews() {
        container?.removeAllViews()
    }

    private fun draw() {
        if (sum > 0) {
            // Each call rebuilds from scratch, so old dots never accumulate.
            container?.removeAllViews()
            for (index in 0 until sum) {
                val imgView = ImageView(context)
                if (index == selected) {
                    // The selected dot is 80x40 pixels, twice the width of the 40x40 unselected
                    // dots; both kinds get the same padding.
                    imgView.layoutParams = ViewGroup.LayoutParams(80, 40)
                    imgView.setPadding(10, 0, 10, 0)
                    imgView.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.happy_music_indicator_point_select
                        )
                    )
                } else {
                    imgView.layoutParams = ViewGroup.LayoutParams(40, 40)
                    imgView.setPadding(10, 0, 10, 0)
                    imgView.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.happy_music_indicator_point_unselect
                        )
                    )
                }
                container?.addView(imgView)
            }
            invalidate()
        }
    }

    /**
     * sum defaults to the current count, so updateView(2) only moves the selection; with sum 5 it
     * redraws five dots, the third one wide. A selected value outside 0 until sum leaves every dot
     * unselected, and a sum of zero or less clears them.
     */
    fun updateView(selected: Int, sum: Int = this.sum) {
        if (this.selected != selected || this.sum != sum) {
            this.selected = selected
            this.sum = sum
            if (sum > 0) {
                draw()
            } else {
                container?.removeAllViews()
            }
        }
    }

}
