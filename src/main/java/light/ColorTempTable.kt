package light

import kotlin.math.ln
import kotlin.math.pow

/**
 * Colour temperature → RGB colour (0xRRGGBB) of the night light, from 1800K to 4000K in 100K steps,
 * as the light page's slider sends it (SET_PWM_LED "color").
 */
object ColorTempTable {
    private val map: Map<Int, Int> by lazy { (18..40).associate { it * 100 to kelvinToColor(it * 100) } }

    fun kelvinColorMap(): Map<Int, Int> = map

    /** The usual black-body approximation (red full below 6600K). */
    private fun kelvinToColor(kelvin: Int): Int {
        val t = kelvin / 100.0
        val green = (99.4708025861 * ln(t) - 161.1195681661).coerceIn(0.0, 255.0).toInt()
        val blue = if (t <= 19) 0 else (138.5177312231 * ln(t - 10) - 305.0447927307).coerceIn(0.0, 255.0).toInt()
        val red = if (t <= 66) 255 else (329.698727446 * (t - 60).pow(-0.1332047592)).coerceIn(0.0, 255.0).toInt()
        return (red shl 16) or (green shl 8) or blue
    }
}
