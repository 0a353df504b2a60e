package com.bridarex.smart_frame.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.toBitmap

/**
 * Shows a picture whole (fit centre) with the frame's crop box over it: the largest box of the
 * set aspect ratio (width / height) in the middle of the picture. cropBitmap hands back the part
 * of the picture inside the box.
 */
class CropImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private var aspectRatio = 1f
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.WHITE
    }

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    fun setAspectRatio(ratio: Float) {
        aspectRatio = ratio
        invalidate()
    }

    /** The picture inside the box, or null while no picture is shown. */
    fun cropBitmap(onCropped: (Bitmap?) -> Unit) {
        val picture = drawable?.takeIf { it.intrinsicWidth > 0 && it.intrinsicHeight > 0 }?.toBitmap()
        if (picture == null) {
            onCropped(null)
            return
        }
        val box = box(picture.width.toFloat(), picture.height.toFloat())
        onCropped(Bitmap.createBitmap(picture, box.left.toInt(), box.top.toInt(), box.width().toInt(), box.height().toInt()))
    }

    private fun box(width: Float, height: Float): RectF {
        val boxWidth = minOf(width, height * aspectRatio)
        val boxHeight = minOf(height, width / aspectRatio)
        val left = (width - boxWidth) / 2
        val top = (height - boxHeight) / 2
        return RectF(left, top, left + boxWidth, top + boxHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val shown = drawable ?: return
        val bounds = RectF(0f, 0f, shown.intrinsicWidth.toFloat(), shown.intrinsicHeight.toFloat())
        imageMatrix.mapRect(bounds)
        val box = box(bounds.width(), bounds.height())
        box.offset(bounds.left + paddingLeft, bounds.top + paddingTop)
        canvas.drawRect(box, boxPaint)
    }
}
