/*
 * Removes every plain space from typed or pasted text in fields using this filter; other
 * whitespace characters are kept.
 */
package app.filter

import android.text.InputFilter
import android.text.Spanned

class NoSpaceFilter : InputFilter {

    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        return source?.subSequence(start, end)?.toString()?.replace(" ", "")
    }
}
