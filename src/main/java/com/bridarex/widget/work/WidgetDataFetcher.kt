package com.bridarex.widget.work

import android.content.Context
import com.google.gson.Gson
import com.bridarex.baselib.util.SpUtils
import com.bridarex.feed_diary.data.DiaryBabyData
import com.bridarex.feed_diary.http.HttpUtils
import com.bridarex.widget.provider.NavigationWidget
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * What the home-screen widget reads from the care diary's server, through the Feed tab's
 * HttpUtils. A failed request gives null.
 */
object WidgetDataFetcher {

    /** The newest record of each kind of the baby (LatestByTypeBean JSON). */
    suspend fun fetchLatestRecords(userId: String, babyId: String): String? =
        get("/memos/latestByType", hashMapOf("userId" to userId, "babyId" to babyId))

    /** The baby's totals of each kind on the day "yyyy-MM-dd" (EventStatisticsData JSON). */
    suspend fun fetchDailyStatistics(userId: String, babyId: String, date: String): String? =
        get("/memos/censusList", hashMapOf("userId" to userId, "babyId" to babyId, "type" to "", "time" to date))

    /**
     * After a baby was added, changed or removed: the widget's baby takes its name and birthday
     * from the server again, and a baby that is gone leaves the widgets reset; then they are
     * drawn again.
     */
    suspend fun refreshBabyInfoAndWidget(context: Context) {
        val userId = SpUtils.getString(context, "USERUID") ?: return
        val json = get("/feed/baby/query", hashMapOf("userId" to userId)) ?: return
        val response = Gson().fromJson(json, DiaryBabyData::class.java)
        if (response.is_success != 1) return
        val babyId = SpUtils.getString(context, "selected_baby_id")
        val baby = (response.data.feedBabyInfo + response.data.shareFeedBabyInfo).find { it.id == babyId }
        if (baby == null) {
            NavigationWidget.resetWidgetData(context)
            return
        }
        SpUtils.putString(context, "selected_baby_name", baby.nickname ?: "")
        SpUtils.putString(context, "selected_baby_DATE", baby.dateBirth ?: "")
        NavigationWidget.refreshWidgets(context)
    }

    private suspend fun get(type: String, params: HashMap<String, String>): String? =
        suspendCancellableCoroutine { continuation ->
            HttpUtils.sendGet(type, params, { continuation.resume(it) }, { continuation.resume(null) })
        }
}
