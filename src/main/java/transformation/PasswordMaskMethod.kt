package transformation

import android.text.method.PasswordTransformationMethod
import android.view.View

/**
 * Shows a password as one '*' per character, at once (the platform's method shows each new character
 * for a moment first).
 */
class PasswordMaskMethod : PasswordTransformationMethod() {

    override fun getTransformation(source: CharSequence, view: View?): CharSequence = Mask(source)

    private class Mask(private val source: CharSequence) : CharSequence {
        override val length: Int get() = source.length
        override fun get(index: Int): Char = '*'
        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
            "*".repeat(endIndex - startIndex)
        override fun toString(): String = "*".repeat(length)
    }
}
