package mathutil

/**
 * Keeps a value at or above a floor (the page scale transformer's smallest scale).
 */
object RangeUtil {
    @JvmStatic
    fun clamp(min: Float, value: Float): Float = value.coerceAtLeast(min)
}
