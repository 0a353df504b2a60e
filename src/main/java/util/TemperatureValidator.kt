package util

import android.widget.EditText

/** The checks of the numbers typed on the record screens (temperature, height, weight). */
object TemperatureValidator {

    /** True when the field holds a number from min to max, both included. */
    @JvmStatic
    fun isInRange(input: EditText?, min: Float, max: Float): Boolean {
        val value = input?.text?.toString()?.toFloatOrNull() ?: return false
        return value in min..max
    }
}
