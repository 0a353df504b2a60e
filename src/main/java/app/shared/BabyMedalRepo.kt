package app.shared

import android.content.Context
import app.config.ServerConfig
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.BabyMedal
import com.bridarex.cn.aiothd.bean.BabyMedalData
import java.io.IOException
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import okhttp3.Call

/**
 * Baby medal loading and age milestone helpers.
 */
object BabyMedalRepo {

    /** Hand off to [Router], falling back to the application context. */
    fun redirectToRouter(context: Context?) {
        val ctx = context ?: Utils.getApp()
        Router.jumpToLogin(ctx, true, true)
    }

    /** Show a toast for an unexpected server response code. */
    fun showToastRes(context: Context?, statusCode: Int) {
        ToastUtil.showErrorCode(context ?: Utils.getApp(), statusCode)
    }

    /** Show a generic "failed to get data" toast. */
    fun showLoadFailedToast(context: Context?) {
        val ctx = context ?: Utils.getApp()
        ToastUtil.showCenter(ctx, ctx.resources.getString(R.string.failed_to_get_data))
    }

    /**
     * Age milestone labels already reached for [birthDateStr], keyed by month count
     * ("3.5" for the hundred-day mark, "12.0" for one year).
     * Milestones not yet reached are left out; an unparsable date gives an empty map.
     */
    fun getAgeMilestones(birthDateStr: String): Map<String, String> {
        return try {
            val birthDate = LocalDate.parse(birthDateStr)
            val today = LocalDate.now()

            // A linked map keeps insertion order, so the result lists "3.5" first, then "1.0" to
            // "11.0", then "12.0"; it is not sorted by key.
            val milestones: Map<String, String> = linkedMapOf<String, String>().apply {
                // Hundred-day milestone, keyed as "3.5"
                val diffAll = ChronoUnit.DAYS.between(birthDate, today)
                // Reached once at least 100 whole days have passed; unreached milestones get an
                // empty label, which the filter below removes.
                this["3.5"] = if (diffAll >= 100) "百天" else ""

                // 1 to 11 months
                for (m in 1 until 12) {
                    // plusMonths clamps to the last valid day, so a birth on the 31st reaches
                    // month 1 on the last day of a shorter next month.
                    val mDate = birthDate.plusMonths(m.toLong())
                    // Keys are Double text, e.g. month 3 becomes "3.0"; the milestone counts on
                    // its own date, since only a today before it fails.
                    this[m.toDouble().toString()] = if (!today.isBefore(mDate)) "${m}个月" else ""
                }

                // 12 months = 1 year
                val yDate = birthDate.plusYears(1)
                this["12.0"] = if (!today.isBefore(yDate)) "1岁" else ""
            }

            // Keep only the milestones already reached
            milestones.filterValues { it.isNotEmpty() }
        } catch (e: Exception) {
            // LocalDate.parse expects ISO yyyy-MM-dd; any other format, or any other exception,
            // gives an empty map.
            emptyMap()
        }
    }

    /** Call baby decorations API, pass result list via [onSuccess] callback. */
    fun fetchBabyMedals(context: Context?, onSuccess: (List<BabyMedalData>) -> Unit) {
        OkHttp3Utils.getInstance().postSigned(
            ServerConfig.baseUrl + "order/baby/getBabyDecoration",
            emptyMap<String, String>(),
            BabyMedalCallback(context, onSuccess)
        )
    }

    /** Reports failures by toast and passes loaded medals to [onMedalsLoaded]. */
    private class BabyMedalCallback(
        private val context: Context?,
        private val onMedalsLoaded: (List<BabyMedalData>) -> Unit
    ) : JsonCallback<BabyMedal>() {
        override fun onError(call: Call, e: IOException) {
            showLoadFailedToast(context)
        }

        override fun onSuccess(data: BabyMedal?) {
            if (data == null) {
                showLoadFailedToast(context)
                return
            }
            // This status is checked before success; it goes to Router.jumpToLogin and never calls
            // onMedalsLoaded.
            if (500713 == data.`is_success`) {
                redirectToRouter(context)
                return
            }
            if (1 == data.`is_success`) {
                onMedalsLoaded(data.data)
                return
            }
            showToastRes(context, data.`is_success`)
        }
    }
}
