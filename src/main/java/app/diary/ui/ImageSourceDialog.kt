/*
 * Shows a bottom-anchored dialog for choosing between camera and album. Each choice runs its
 * callback and then dismisses, while Cancel or an outside touch closes it without calling either.
 */
package app.diary.ui

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.feed_diary.R

object ImageSourceDialog {

    fun show(context: Context, onPhoto: () -> Unit, onAlbum: () -> Unit) {
        val dialog = Dialog(context, R.style.no_title)
        val view = LayoutInflater.from(context).inflate(R.layout.diary_select_image, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        // The !! throws if the dialog has no window, before anything is shown.
        val window = dialog.window!!
        val layoutParams = window.attributes
        window.setGravity(Gravity.CENTER or Gravity.BOTTOM)
        // 90% of the screen width, truncated to whole pixels; for example, 720 px gives 648.
        layoutParams.width = (ScreenUtils.getScreenWidth(context) * 0.9).toInt()
        val camera = view.findViewById<TextView>(R.id.camera)
        val album = view.findViewById<TextView>(R.id.album)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        window.attributes = layoutParams
        camera.setOnClickListener {
            onPhoto()
            dialog.dismiss()
        }
        album.setOnClickListener {
            onAlbum()
            dialog.dismiss()
        }
        cancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}
