package app.babydata

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Whole months between two dates written yyyy-MM-dd (a time after the date is ignored). */
object DateCalc {

    fun monthsBetween(from: String, to: String): Int =
        ChronoUnit.MONTHS.between(LocalDate.parse(from.take(10)), LocalDate.parse(to.take(10))).toInt()
}
