/*
 * Reads strings, colours and drawables through the application object from Utils.getApp(), so
 * callers need no Activity at hand; the two extension functions give the same string and colour
 * lookups on a resource id.
 */
package resource

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.Utils

/** The app's resources read without a screen at hand. */
object ResourceUtils {
    fun getString(id: Int, vararg args: Any?): String = Utils.getApp().getString(id, *args)

    fun getStringById(id: Int): String = getString(id)

    fun formatString(id: Int, vararg args: Any?): String = getString(id, *args)

    fun getColor(id: Int): Int = ContextCompat.getColor(Utils.getApp(), id)

    fun getDrawable(id: Int): Drawable? = ContextCompat.getDrawable(Utils.getApp(), id)
}

fun Int.toResString(): String = ResourceUtils.getString(this)

fun Int.toResColor(): Int = ResourceUtils.getColor(this)
