/*
 * Exercises the diary's Feed tab and record screens against DiaryRoutes in the shared
 * VendorApiServer store. FeedTabHost hosts DiaryHomeFragment in a bare container. Each test seeds
 * babies and memos under the store's lock, then drives the tab's dialogs or opens a record screen
 * directly and presses its complete card. It waits for that screen to finish before reading
 * memosOf for the baby. Each test uses its own account and baby ids, and startServer creates the
 * server once before any test runs.
 */
package com.bridarex.feed_diary

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.cn.aiothd.AppTestSupport.signedIn
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.feed_diary.activity.RecordDiaperActivity
import com.bridarex.feed_diary.activity.RecordFeedActivity
import com.bridarex.feed_diary.activity.RecordHeiWeiActivity
import com.google.gson.Gson
import diary.home.DiaryHomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import vendorapi.DiaryRoutes
import vendorapi.VendorApiServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CareDiaryTest {

    /** Holds the Feed tab as MainActivity does: the fragment added to a container. */
    class FeedTabHost : BaseActivity2() {
        /**
         * commitNow adds the fragment synchronously, so its views exist when setup() returns and
         * findViewById on the host reaches them.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // CONTAINER is a generated id held in the companion object, the same for every host
            // built in this class.
            setContentView(FrameLayout(this).apply { id = CONTAINER })
            supportFragmentManager.beginTransaction().add(CONTAINER, DiaryHomeFragment()).commitNow()
        }
    }

    /**
     * The Feed tab shows the baby and today's records from the server; a diaper change noted
     * on the record screen that its add button opens lands on the server and joins the list.
     */
    @Test
    fun feedTabShowsTheRecordsAndARecordMadeThereJoinsThem() {
        val user = signedIn("13800000301", "abc12345")
        val store = VendorApiServer.shared().store
        val diaries = DiaryRoutes.of(store)
        synchronized(store) {
            // "mia" is the id that the memo's babyId and memosOf below refer to.
            val baby = DiaryRoutes.Baby("mia", user.userId)
            baby.nickname = "Mia"
            baby.dateBirth = "2024-01-15"
            diaries.babies.add(baby)
            // The memo is dated today, in yyyy-MM-dd, because the tab starts on today's records.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
            // Every MEMO_FIELDS key starts as an empty string, then this memo's values are put
            // over them, so no field is missing from the map.
            diaries.memos.add(DiaryRoutes.MEMO_FIELDS.associateWith { "" as Any }.toMutableMap().apply {
                putAll(mapOf("mid" to "m1", "userId" to user.userId, "babyId" to "mia", "type" to "Bottlefeeding",
                    "startTime" to "$today 00:00", "time" to today, "value" to "120", "createTime" to ""))
            })
        }

        val tab = Robolectric.buildActivity(FeedTabHost::class.java).setup()
        val host = tab.get()
        val rows = host.findViewById<RecyclerView>(R.id.detailRecyclerView)
        // One row, the seeded bottle feed.
        waitFor { rows.adapter?.itemCount == 1 }
        assertEquals("Mia", host.findViewById<TextView>(R.id.babyNameView).text.toString())
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 1000)
        // A value of "120" on a bottle feed is shown with an ml unit.
        assertTrue(rows.getChildAt(0).findViewById<TextView>(R.id.eventDetail).text.contains("120ml"))

        host.findViewById<android.view.View>(R.id.addRecordButton).performClick()
        val kinds = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        kinds.measure(0, 0)
        kinds.layout(0, 0, 1000, 1000)
        // Position 4 in the record-kind dialog opens the diaper screen, as the next assertion
        // checks.
        kinds.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(RecordDiaperActivity::class.java.name, opened.component?.className)

        val record = Robolectric.buildActivity(RecordDiaperActivity::class.java, opened).setup().get()
        // Completes with the screen's defaults; the store is read only after the screen has
        // finished.
        record.findViewById<android.view.View>(R.id.completeCard).performClick()
        waitFor { record.isFinishing }
        synchronized(store) {
            // Filtering to Diapers sets the seeded bottle feed aside; exactly one diaper memo must
            // now exist.
            assertEquals(listOf("Diapers"), diaries.memosOf("mia").map { it["type"] }.filter { it == "Diapers" })
        }

        // Back on the Feed tab, it loads the day again.
        tab.pause().resume()
        waitFor { rows.adapter?.itemCount == 2 }
    }

    /** A bottle feed picked on the Feed tab opens its record screen on the bottle, and its 100 ml default is saved. */
    @Test
    fun aBottleFeedPickedOnTheFeedTabIsSaved() {
        val user = signedIn("13800000318", "abc12345")
        val store = VendorApiServer.shared().store
        val diaries = DiaryRoutes.of(store)
        synchronized(store) {
            diaries.babies.add(DiaryRoutes.Baby("nora", user.userId).apply { nickname = "Nora"; dateBirth = "2024-03-01" })
        }
        val host = Robolectric.buildActivity(FeedTabHost::class.java).setup().get()
        waitFor { host.findViewById<TextView>(R.id.babyNameView).text.toString() == "Nora" }
        host.findViewById<android.view.View>(R.id.addRecordButton).performClick()
        val kinds = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        kinds.measure(0, 0)
        kinds.layout(0, 0, 1000, 1000)
        // Position 1 is the bottle-feed kind.
        kinds.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(RecordFeedActivity::class.java.name, opened.component?.className)

        val record = Robolectric.buildActivity(RecordFeedActivity::class.java, opened).setup().get()
        // The milk section shows, so the screen opened on the bottle choice.
        assertTrue(record.findViewById<android.view.View>(R.id.milkParentLayout).isShown)
        record.findViewById<android.view.View>(R.id.completeCard).performClick()
        waitFor { record.isFinishing }
        synchronized(store) {
            val saved = diaries.memosOf("nora").single()
            // Nothing was typed, so the saved 100 is the screen's default amount.
            assertEquals(listOf("Bottlefeeding", "100"), listOf(saved["type"], saved["value"]))
        }
    }

    /** A diaper change opened from the list to edit is saved again with the poop colour it had. */
    @Test
    fun anEditedDiaperChangeKeepsItsPoopColour() {
        val user = signedIn("13800000319", "abc12345")
        val store = VendorApiServer.shared().store
        val diaries = DiaryRoutes.of(store)
        val app = RuntimeEnvironment.getApplication()
        // Both the diaper state and the colour are resource strings, so the check compares the
        // same text the screen stores.
        val green = app.getString(R.string.diary_poop_green)
        val memo = DiaryRoutes.MEMO_FIELDS.associateWith { "" as Any }.toMutableMap().apply {
            putAll(mapOf("mid" to "d319", "userId" to user.userId, "babyId" to "ida", "type" to "Diapers",
                "startTime" to "2024-05-02 08:30", "time" to "2024-05-02", "createTime" to "",
                "diapersState" to app.getString(R.string.diary_poop), "shitColor" to green))
        }
        // The record screen receives the memo as Gson JSON under EventDetailData, as it would for
        // an edit from the list.
        val opened = Intent(app, RecordDiaperActivity::class.java)
            .putExtra("babyId", "ida").putExtra("EventDetailData", Gson().toJson(memo))
        synchronized(store) {
            diaries.babies.add(DiaryRoutes.Baby("ida", user.userId).apply { nickname = "Ida"; dateBirth = "2024-04-01" })
            diaries.memos.add(memo)
        }

        val record = Robolectric.buildActivity(RecordDiaperActivity::class.java, opened).setup().get()
        record.findViewById<android.view.View>(R.id.completeCard).performClick()
        waitFor { record.isFinishing }
        synchronized(store) {
            // single() requires that the edit left one memo, not two, and the green colour must
            // survive the save.
            assertEquals(green, diaries.memosOf("ida").single()["shitColor"])
        }
    }

    /** A height and weight record is saved with the remark typed on it. */
    @Test
    fun aHeightAndWeightRecordIsSavedWithItsRemark() {
        val user = signedIn("13800000321", "abc12345")
        val store = VendorApiServer.shared().store
        val diaries = DiaryRoutes.of(store)
        synchronized(store) {
            diaries.babies.add(DiaryRoutes.Baby("liv", user.userId).apply { nickname = "Liv"; dateBirth = "2024-01-10" })
        }
        val opened = Intent(RuntimeEnvironment.getApplication(), RecordHeiWeiActivity::class.java).putExtra("babyId", "liv")
        val record = Robolectric.buildActivity(RecordHeiWeiActivity::class.java, opened).setup().get()
        // Height and weight are filled in with the remark; only the remark is checked after
        // saving.
        record.findViewById<TextView>(R.id.heightInputView).text = "75"
        record.findViewById<TextView>(R.id.weightInputView).text = "9"
        record.findViewById<TextView>(R.id.remarkView).text = "after bath"
        record.findViewById<android.view.View>(R.id.completeCard).performClick()
        waitFor { record.isFinishing }
        synchronized(store) {
            assertEquals("after bath", diaries.memosOf("liv").single()["remarks"])
        }
    }

    /** When the baby picked on the Feed tab and another are removed elsewhere, the tab comes back on the one left. */
    @Test
    fun theFeedTabTurnsToTheBabyLeftWhenThePickedOneIsRemovedElsewhere() {
        val user = signedIn("13800000320", "abc12345")
        val store = VendorApiServer.shared().store
        val diaries = DiaryRoutes.of(store)
        synchronized(store) {
            for (name in listOf("Ana", "Ben", "Cal")) {
                // Ids are the lowercased names: ana, ben and cal.
                diaries.babies.add(DiaryRoutes.Baby(name.lowercase(), user.userId).apply { nickname = name; dateBirth = "2024-02-01" })
            }
        }
        val host = Robolectric.buildActivity(FeedTabHost::class.java).setup().get()
        val name = host.findViewById<TextView>(R.id.babyNameView)
        // babyList is a static list on DiaryHomeFragment; three entries and a shown name mean the
        // first load has finished.
        waitFor { DiaryHomeFragment.babyList.size == 3 && name.text.isNotEmpty() }
        host.findViewById<android.view.View>(R.id.babyInfoLayout).performClick()
        val babies = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        babies.measure(0, 0)
        babies.layout(0, 0, 1000, 1000)
        // Picks the third baby in the dialog; the tap goes to the row's parentLayout view.
        babies.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<android.view.View>(R.id.parentLayout).performClick()
        // babyList[0] is the baby that will remain; the name shown right after the pick must be
        // babyList[2]'s.
        val left = DiaryHomeFragment.babyList[0].nickname
        assertEquals(DiaryHomeFragment.babyList[2].nickname, name.text.toString())

        // Removes every baby but the first, the picked one included, directly in the store.
        synchronized(store) { diaries.babies.removeIf { it.nickname != left } }
        // The tab loads the babies again, as its pull to refresh does.
        host.supportFragmentManager.fragments.filterIsInstance<DiaryHomeFragment>().single().loadBabyList(true)
        // The picked baby is gone, so the tab must settle on the one left.
        waitFor { name.text.toString() == left }
    }

    companion object {
        /**
         * Generated once when the class loads, distinct from other generated view ids.
         */
        private val CONTAINER = android.view.View.generateViewId()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Calling shared() here makes the server exist before the first test runs.
            VendorApiServer.shared()
        }
    }
}
