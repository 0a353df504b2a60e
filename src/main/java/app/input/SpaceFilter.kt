/*
 * Removes each plain space character from entered text. Tabs and other whitespace pass through
 * unchanged.
 */
package app.input

import android.text.InputFilter
import android.text.Spanned

class SpaceFilter : InputFilter {
    override fun filter(
        source: CharSequence?, start: Int, end: Int,
        dest: Spanned?, dstart: Int, dend: Int
    ): CharSequence? {
        return source?.subSequence(start, end)?.toString()?.replace(" ", "")
    }
}
