package light

/** The inverse of ColorTempTable: the colour the camera reports → the nearest table temperature in kelvin. */
object ColorTempUtils {
    fun colorToKelvin(color: Int): Int =
        ColorTempTable.kelvinColorMap().minByOrNull { (_, c) -> distance(c, color) }!!.key

    private fun distance(a: Int, b: Int): Int {
        var sum = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val d = (a shr shift and 0xff) - (b shr shift and 0xff)
            sum += d * d
        }
        return sum
    }
}
