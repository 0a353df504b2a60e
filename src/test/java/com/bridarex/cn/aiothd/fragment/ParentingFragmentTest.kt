/*
 * Hosts ParentingFragment in a small activity and seeds the shared vendor API server's store with
 * articles that differ in their numbers and tab. It then checks that the fragment's list shows
 * only the matching ones for the selected tab. The server is created once for the class before any
 * test, and the store is changed only while holding its monitor. After the first load, a click on
 * the Growth tab filters the list, and a click on its row is checked through the intent it starts.
 */
package com.bridarex.cn.aiothd.fragment

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.cn.aiothd.AppTestSupport.clickRow
import com.bridarex.cn.aiothd.AppTestSupport.signedIn
import com.bridarex.cn.aiothd.AppTestSupport.waitFor
import com.bridarex.cn.aiothd.R
import com.bridarex.discover.adapter.BabyKnowAdapter
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vendorapi.BabyRoutes
import vendorapi.VendorApiServer
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ParentingFragmentTest {

    /** Holds the Discover tab as MainActivity does: a boy of two months, added to a container. */
    class DiscoverTabHost : BaseActivity2() {
        /**
         * A bare FrameLayout with a generated id is the container, and commitNow adds the fragment
         * at once, so its views exist when setup() returns.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = CONTAINER })
            // Two months and three days back gives a whole-month age of 2, with the extra days
            // keeping it off a month boundary; toString yields an ISO yyyy-MM-dd date.
            val birth = LocalDate.now().minusMonths(2).minusDays(3).toString()
            supportFragmentManager.beginTransaction().add(CONTAINER, ParentingFragment(1, 2, "b1", birth, null)).commitNow()
        }
    }

    /**
     * The Discover tab lists the parenting articles of the baby's month, for its sex or for
     * any, under the tab they belong to; an article opens in the web page.
     */
    @Test
    fun articlesOfTheBabysMonthAreListedByTab() {
        signedIn("13800000101", "abc12345")
        val store = VendorApiServer.shared().store
        // Only Night feeds on the first tab and Tummy time under Growth are expected to show; each
        // of the other two differs from them in one of its two numbers.
        synchronized(store) {
            BabyRoutes.addKnowledge(store, 0, 2, "Feeding", "Night feeds", "https://articles.example/night-feeds")
            BabyRoutes.addKnowledge(store, 2, 2, "Feeding", "For girls", "https://articles.example/girls")
            BabyRoutes.addKnowledge(store, 1, 5, "Feeding", "First solids", "https://articles.example/solids")
            BabyRoutes.addKnowledge(store, 1, 2, "Growth", "Tummy time", "https://articles.example/tummy-time")
        }
        val tab = Robolectric.buildActivity(DiscoverTabHost::class.java).setup().get()
        val list = tab.findViewById<RecyclerView>(R.id.recyclerVie_bottom)
        // Waiting for exactly one item means a list that also held a filtered-out article never
        // ends the poll.
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals("Night feeds", (list.adapter as BabyKnowAdapter).data[0].title)

        // The tab click filters at once: the next line reads the adapter's data without waiting.
        tab.findViewById<View>(R.id.growthLayout).performClick()
        assertEquals(listOf("Tummy time"), (list.adapter as BabyKnowAdapter).data.map { it.title })
        clickRow(list, 0)
        val page = shadowOf(tab).nextStartedActivity
        assertEquals("https://articles.example/tummy-time", page.getStringExtra("URL"))
    }

    companion object {
        /**
         * The generated id cannot clash with the layout's resource ids and is shared by every host
         * built in the class.
         */
        private val CONTAINER = View.generateViewId()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Calling shared() before any test makes the server instance exist before the first
            // activity sends requests.
            VendorApiServer.shared()
        }
    }
}
