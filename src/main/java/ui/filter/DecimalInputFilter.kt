/*
 * Rejects typed characters placed more than decimalDigits positions after an existing dot in the
 * field's text.
 */
package ui.filter

import android.text.InputFilter
import android.text.Spanned

class DecimalInputFilter(private val decimalDigits: Int) : InputFilter {
    /**
     * Index of the "." in the current text; -1 means none.
     */
    private var dotIndex = -1
    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        dotIndex = dest?.indexOf('.') ?: -1
        // With decimalDigits 2 and the text 3.14, the dot is at index 1, so inserting at index 4
        // gives 4 > 3 and returns empty, which rejects the input.
        if (dotIndex >= 0 && dstart > dotIndex + decimalDigits) {
            return ""
        }
        if (source == ".") {
            dotIndex = dstart
        }
        return source
    }
}
