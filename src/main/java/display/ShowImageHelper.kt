package display

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.SmartFrameAlbumData
import com.bridarex.smart_frame.utils.ImageUtils

/**
 * The frame's main page picture: the album picture chosen in the strip, fetched and opened from
 * the cloud, or the empty frame for none. A picture the frame does not show yet gets the button
 * (showOnFrameView) that hands its id to onChoose, to show it on the frame.
 */
object ShowImageHelper {
    fun showImage(activity: AppCompatActivity, parent: View?, item: SmartFrameAlbumData?, onChoose: (String) -> Unit) {
        parent ?: return
        val choose = parent.findViewById<View>(R.id.showOnFrameView)
        if (item == null) {
            parent.findViewById<ImageView>(R.id.showImageView)?.setImageResource(R.drawable.smart_frame_default_bg)
            choose?.visibility = View.GONE
            return
        }
        choose?.visibility = if (item.isShow == 1) View.GONE else View.VISIBLE
        choose?.setOnClickListener { onChoose(item.id) }
        ImageUtils.downloadAndDecrypt(item.deviceId ?: SmartFrameApp.deviceId, item.img) { path ->
            BitmapFactory.decodeFile(path)?.let { ImageDisplay.show(activity, parent, it, item.rotate) }
        }
    }
}
