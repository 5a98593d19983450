/*
 * Checks the dashboard's venue rows against the CMS dashboard, or against the bundled one when the
 * CMS has none. It also checks the details panel of the focused card. rows() reads the
 * VenuesFragment adapter and turns each ListRow into its header name and media ids.
 * NoCmsDashboardApp deletes the CMS dashboard file before the app starts.
 */
package com.selrivia.android_tv

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.leanback.widget.ListRow
import com.selrivia.android_tv.dashboard.VenuesFragment
import com.selrivia.common.repository.models.Media
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.annotation.Config

/** The CMS has no dashboard to give. */
class NoCmsDashboardApp : TestApp() {
    override fun seed(profile: File, files: File) {
        File(cms.folder, "dashboard.json").delete()
    }
}

/** The venue rows and the details of the card moved to. */
class DemoDashboardTest : AppTest() {

    /**
     * The venue list is a child fragment of whatever fills the content container; the result is
     * null until both exist.
     */
    private fun venues() = activity.supportFragmentManager.findFragmentById(R.id.content_container)
        ?.childFragmentManager?.findFragmentById(R.id.venues_fragment) as? VenuesFragment

    /** Each row's title and media ids. */
    private fun rows(): List<Pair<String, List<Long>>> {
        // The result is empty until the adapter is set, so a waitUntil on it keeps polling.
        val adapter = venues()?.adapter ?: return listOf()
        return (0 until adapter.size()).map { i ->
            val row = adapter.get(i) as ListRow
            row.headerItem.name to (0 until row.adapter.size()).map { (row.adapter.get(it) as Media).id }
        }
    }

    private fun text(id: Int) = view<TextView>(id)!!.text.toString()

    @Test
    fun cmsDashboardFillsTheRowsAndMovingToACardShowsItsDetails() {
        launch()
        // Media 11, first in the Cafe row, is the one whose details show before any key is
        // pressed.
        waitUntil { rows() == listOf("Cafe" to listOf(11L, 12L), "Shop" to listOf(21L, 22L)) }
        waitUntil { text(R.id.selected_media_title) == "Test pattern" }
        assertEquals("NEW", text(R.id.selected_media_badge))
        assertEquals(View.VISIBLE, view<View>(R.id.selected_media_badge)!!.visibility)
        assertEquals("A two second test video", text(R.id.selected_media_description))

        // Arrow keys move the focus only in a window that has focus, so the controller grants it
        // first.
        controller.windowFocusChanged(true)
        remoteKey(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Orange poster", text(R.id.selected_media_title))
        assertEquals(View.INVISIBLE, view<View>(R.id.selected_media_badge)!!.visibility)
        assertEquals("A two second video behind a poster preview", text(R.id.selected_media_description))
        waitUntil { cms.received("GET", "/media/poster.png").isNotEmpty() } // its preview image

        // coming back to the screen keeps the rows as they are
        val adapter = venues()!!.adapter
        // assertSame requires the very same adapter object after the pause and resume, not just an
        // equal one.
        controller.pause().resume()
        idle(500)
        assertSame(adapter, venues()!!.adapter)
    }

    @Test
    @Config(application = NoCmsDashboardApp::class)
    fun withoutACmsDashboardTheBundledOneFillsTheRows() {
        launch()
        waitUntil { rows() == listOf("Restaurants" to listOf(1001L, 1002L, 1003L), "Retail" to listOf(1011L, 1012L)) }
        // The CMS is asked for the dashboard once, and no second request comes before the bundled
        // rows fill.
        assertEquals(1, cms.received("GET", "/api/v2/device/dashboard").size)
    }
}
