/*
 * Copies liked-clip records into day-clip beans and builds age labels from a record's creation
 * time and a birthday. Dates may carry a time after T or a space, which parseEpochDays and
 * extractDatePart cut off. daysBetween then counts days and periodBetween gives a calendar Period,
 * which getAgeLabel turns into weeks, days, months or years by recordType. The four milestone
 * ranges are fixed and shared through getters.
 */
package diary

import com.bridarex.baselib.bean.DayClipsDetailsBean
import com.bridarex.time_diary.data.LikeDataInfo
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.Period
import java.util.Locale
import kotlin.math.abs
import kotlin.ranges.IntRange

object BabyAgeCalculator {
    /**
     * 计算宝宝年龄
     **/
    private val range30: IntRange = IntRange(30, 37)
    /**
     * Each range runs from a milestone day count to seven days later; the getters hand out these
     * same instances.
     */
    private val range100: IntRange = IntRange(100, 107)
    private val range180: IntRange = IntRange(180, 187)
    private val range365: IntRange = IntRange(365, 372)

    fun convertToDayClips(srcList: List<LikeDataInfo>): ArrayList<DayClipsDetailsBean> {
        val result = ArrayList<DayClipsDetailsBean>()

        // Keeps input order and marks every bean status 1; an empty list gives an empty result.
        srcList.forEachIndexed { _, itemDay ->
            val dayBean = DayClipsDetailsBean()
            dayBean.babyId = itemDay.babyId
            dayBean.deviceId = itemDay.deviceId
            dayBean.video = itemDay.video
            dayBean.status = "1"
            dayBean.permission = dayBean.permission
            dayBean.likeId = itemDay.likeId
            dayBean.praiseAnalysis = itemDay.praiseAnalysis
            dayBean.secretName = itemDay.secretName
            dayBean.img = itemDay.img
            dayBean.thumbnail = itemDay.thumbnail
            dayBean.userId = itemDay.userId
            dayBean.createTime = itemDay.createTime

            result.add(dayBean)
        }

        return result
    }

    /**
     * 通用日期解析函数，返回自 epoch (1970-01-01) 的天数
     * 支持 "yyyy-MM-dd" 和 "yyyy-MM-ddTHH:mm:ss" 格式
     */
    fun parseEpochDays(dateStr: String): Int {
        // 截取日期部分
        val cleanDateStr = if (dateStr.contains("T")) {
            dateStr.substringBeforeLast("T")
        } else if (dateStr.contains(" ")) {
            dateStr.split(" ")[0]
        } else {
            dateStr
        }

        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // An unparseable string throws ParseException; the zero fallback covers only a null
        // result. Midnight is taken in the default zone, so both operands of daysBetween shift
        // alike.
        val date = format.parse(cleanDateStr)
        return ((date?.time ?: 0L) / (24 * 60 * 60 * 1000)).toInt()
    }

    fun daysBetween(time1: String, time2: String): Int {
        val startDays = parseEpochDays(time1)
        val endDays = parseEpochDays(time2)
        // Positive when time1 is later: a record 14 days after birth gives 14, which getAgeLabel
        // shows as 第2周.
        return startDays - endDays
    }

    fun getAgeLabel(createTime: String, birthDay: String, recordType: Int): String {
        var ageText = "出生"
        when (recordType) {
            0 -> {
                // Counts whole weeks in either direction; under seven days keeps 出生.
                val weeks = abs(daysBetween(createTime, birthDay)) / 7
                if (weeks != 0) {
                    ageText = "第${weeks}周"
                }
            }
            1 -> {
                // With the birthday second, the Period is negative for later records, hence abs;
                // any month gives 满月, else the day count.
                val diffAge = periodBetween(createTime, birthDay)
                if (abs(diffAge.months) != 0 || abs(diffAge.days) != 0) {
                    ageText = if (abs(diffAge.months) > 0) {
                        "满月" // 满月阶段
                    } else {
                        "第${abs(diffAge.days)}天"
                    }
                }
            }
            else -> {
                // Birthday comes first here. Under a year only months show, and under a month the
                // label stays 出生. Days are ignored, so 1 year 6 months 3 days reads 1岁半 and 2
                // years 4 months reads 2岁4个月.
                val diffAge = periodBetween(birthDay, createTime)
                if (abs(diffAge.years) == 0) {
                    if (abs(diffAge.months) != 0) {
                        ageText = "${abs(diffAge.months)}个月"
                    }
                } else {
                    ageText = if (abs(diffAge.months) == 0) {
                        "${abs(diffAge.years)}岁"
                    } else if (abs(diffAge.months) == 6) {
                        "${abs(diffAge.years)}岁半"
                    } else {
                        "${abs(diffAge.years)}岁${abs(diffAge.months)}个月"
                    }
                }
            }
        }
        return ageText
    }

    /**
     * 获取 DateStr2 - DateStr1 的日历时间差 <br></br>
     * 支持带时间或不带时间的格式
     */
    fun periodBetween(DateStr1: String, DateStr2: String): Period {
        // 提取日期部分
        val date1 = extractDatePart(DateStr1)
        val date2 = extractDatePart(DateStr2)
        val date1Array = date1.split("-").toTypedArray()
        val date2Array = date2.split("-").toTypedArray()
        // Each date needs three numeric dash-separated parts naming a real date or this throws;
        // the Period is date2 minus date1.
        val date1DateStr = LocalDate.of(date1Array[0].toInt(), date1Array[1].toInt(), date1Array[2].toInt())
        val date2DateStr = LocalDate.of(date2Array[0].toInt(), date2Array[1].toInt(), date2Array[2].toInt())
        return Period.between(date1DateStr, date2DateStr)
    }

    /**
     * 从日期字符串中提取日期部分
     * 支持 "yyyy-MM-dd" 或 "yyyy-MM-ddTHH:mm:ss" 格式
     */
    fun extractDatePart(dateStr: String): String {
        // Same trimming as parseEpochDays, returning text instead of a day count.
        return if (dateStr.contains("T")) {
            dateStr.substringBeforeLast("T")
        } else if (dateStr.contains(" ")) {
            // 处理空格分隔的格式 "yyyy-MM-dd HH:mm:ss"
            dateStr.split(" ")[0]
        } else {
            dateStr
        }
    }

    fun getRange30(): IntRange {
        return range30
    }

    fun getRange180(): IntRange {
        return range180
    }

    fun getRange100(): IntRange {
        return range100
    }

    fun getRange365(): IntRange {
        return range365
    }

    fun isNumeric(content: String): Boolean {
        try {
            // Only text that fits an Int passes: 12 and -3 do, 1.5 and values beyond Int range do
            // not.
            content.toInt()
            return true
        } catch (e: Exception) {
            return false
        }
    }

}
