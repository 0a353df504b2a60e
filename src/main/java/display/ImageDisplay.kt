package display

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.bridarex.smart_frame.R

/**
 * Shows one of the frame's pictures in its place on a page (the ImageView showImageView inside
 * view), upright: rotate 1 is a portrait picture, shown as it is; 0 a landscape one.
 */
object ImageDisplay {
    fun show(activity: Activity, view: View, bitmap: Bitmap, rotate: Int) {
        val image = view.findViewById<ImageView>(R.id.showImageView) ?: return
        activity.runOnUiThread {
            image.scaleType = if (rotate == 1) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            image.setImageBitmap(bitmap)
        }
    }
}
