package app.number

import java.math.BigDecimal
import java.math.RoundingMode

/** A measure shown with at most the given decimals, rounded half up; trimmed drops trailing zeros. */
object NumberFormatter {

    fun format(value: Number, decimals: Int, trimmed: Boolean): String {
        val rounded = BigDecimal(value.toString()).setScale(decimals, RoundingMode.HALF_UP)
        return (if (trimmed) rounded.stripTrailingZeros() else rounded).toPlainString()
    }
}
