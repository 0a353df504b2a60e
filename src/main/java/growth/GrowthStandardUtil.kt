package growth

import com.bridarex.baselib.util.ScreenUtils

/**
 * The normal range of a baby's height (type 0) or weight (type 1) for its sex (1 boy, else girl)
 * and age: the medians of the WHO child growth standards at the listed months, read between the
 * listed months, with the usual spread around them (height ±7%, weight -22%/+28%). Shown where no
 * measurement exists yet and beside the last measurement.
 */
object GrowthStandardUtil {

    private val months = intArrayOf(0, 1, 2, 3, 4, 5, 6, 9, 12, 18, 24, 36, 48, 60, 72)
    private val boyHeight = doubleArrayOf(49.9, 54.7, 58.4, 61.4, 63.9, 65.9, 67.6, 72.0, 75.7, 82.3, 87.8, 96.1, 103.3, 110.0, 116.0)
    private val girlHeight = doubleArrayOf(49.1, 53.7, 57.1, 59.8, 62.1, 64.0, 65.7, 70.1, 74.0, 80.7, 86.4, 95.1, 102.7, 109.4, 115.1)
    private val boyWeight = doubleArrayOf(3.3, 4.5, 5.6, 6.4, 7.0, 7.5, 7.9, 8.9, 9.6, 10.9, 12.2, 14.3, 16.3, 18.3, 20.5)
    private val girlWeight = doubleArrayOf(3.2, 4.2, 5.1, 5.8, 6.4, 6.9, 7.3, 8.2, 8.9, 10.2, 11.5, 13.9, 16.1, 18.2, 20.2)

    /** The median for the age in months: between two listed months it is read on the line between them. */
    @JvmStatic
    fun getMedian(type: Int, sex: Int, ageInMonths: Int): Double {
        val table = if (type == 0) {
            if (sex == 1) boyHeight else girlHeight
        } else {
            if (sex == 1) boyWeight else girlWeight
        }
        val age = ageInMonths.coerceIn(0, months.last())
        val i = months.indexOfLast { it <= age }
        if (i == months.size - 1) return table[i]
        val part = (age - months[i]).toDouble() / (months[i + 1] - months[i])
        return table[i] + (table[i + 1] - table[i]) * part
    }

    /** "61.0-70.2cm" or "6.2-10.1kg" for a birth date such as "2024-05-01". */
    @JvmStatic
    fun getRangeText(type: Int, sex: Int, dateBirth: String?): String {
        val median = getMedian(type, sex, ScreenUtils.getAgeInMonths(dateBirth))
        return if (type == 0) {
            String.format("%.1f-%.1fcm", median * 0.93, median * 1.07)
        } else {
            String.format("%.1f-%.1fkg", median * 0.78, median * 1.28)
        }
    }
}
