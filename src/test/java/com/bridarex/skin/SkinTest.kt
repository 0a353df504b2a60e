/*
 * Opens the skin list page, clicks its row 1, lets the main looper run for a second so the preview
 * comes up, then clicks confirm, which is looked up through the page's own window, and checks the
 * stored selection and the page's result.
 */
package com.bridarex.skin

import android.app.Activity
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.cn.aiothd.AppTestSupport.clickRow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import skin.SkinManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SkinTest {

    /** Me > App skin: "App skin 7" picked opens its preview, and the preview's confirm applies it. */
    @Test
    fun thePreviewsConfirmAppliesTheSkin() {
        val page = Robolectric.buildActivity(SkinActivity::class.java).setup().get()
        clickRow(page.findViewById<RecyclerView>(R.id.recyclerView), 1)
        // Work the click posted to the main looper runs only when the looper idles, so without
        // this the confirm view would not yet be there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        page.window.decorView.findViewById<android.view.View>(R.id.confirm).performClick()
        assertEquals(7, SkinManager.getSelectedIndex())
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
    }
}
