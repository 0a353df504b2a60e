package resource

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.Utils

/**
 * The app's strings, colours and drawables by id, for code that has no Context at hand (the
 * smart frame's screens and helpers). Reads the application that Utils was given at start.
 */
object ResourceUtils {
    @JvmStatic
    fun getString(id: Int): String = Utils.getApp().getString(id)

    @JvmStatic
    fun getColor(id: Int): Int = ContextCompat.getColor(Utils.getApp(), id)

    @JvmStatic
    fun getDrawable(id: Int): Drawable? = ContextCompat.getDrawable(Utils.getApp(), id)
}

/** The string of this id (R.string.x.getResString()). */
fun Int.getResString(): String = ResourceUtils.getString(this)

/** The colour of this id (R.color.x.getResColor()). */
fun Int.getResColor(): Int = ResourceUtils.getColor(this)
