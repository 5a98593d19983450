/*
 * Drives a demo card from the click to playback. The clip must be downloaded once into the media
 * folder and match the CMS file by MD5. Download progress must be posted, and the clip must play
 * from its local path with the registration widget shown. Back must return to the dashboard. The
 * second test stops and restarts the activity, then expects a new player instance playing the same
 * media item.
 */
package com.selrivia.android_tv

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import com.selrivia.android_tv.dashboard.DashboardFragment
import com.selrivia.android_tv.dashboard.VenueItemCardView
import com.selrivia.android_tv.player.PlayerFragment
import com.selrivia.cms.CmsStandIn
import com.selrivia.common.AppState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** A clicked card downloads and plays under the pairing widget, and again after a stop; Back returns. */
class DemoPlaybackTest : AppTest() {

    /**
     * Whichever fragment fills the content container, either the player or the dashboard.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.content_container)

    @Test
    fun clickedCardDownloadsAndPlaysWithThePairingWidgetAndBackReturnsToTheDashboard() {
        launch()
        waitUntil { activity.window.decorView.findFocus() is VenueItemCardView }
        assertEquals("Test pattern", view<TextView>(R.id.selected_media_title)!!.text.toString())
        val progress = ArrayList<Int?>()
        // Records every posted value, so a non-null one later shows that progress was reported
        // during the download.
        app.repository.showProgress.observeForever { progress.add(it) }

        // The click; the main thread is busy until the clip has downloaded (as a download on a fast
        // network can be quicker than the switch to the player).
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        val file = File(files, "media/111-clip-a.mp4")
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds in real time, without running the main looper, until the
        // downloaded file exists.
        while (!file.isFile && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(200)
        waitUntil { state() == AppState.DEMO_CONTENT_PLAYER }
        assertEquals(CmsStandIn.md5(File(cms.folder, "media/clip-a.mp4")), CmsStandIn.md5(file))
        // Exactly one GET is expected: playback uses the downloaded copy and does not fetch the
        // clip again.
        assertEquals(1, cms.received("GET", "/media/clip-a.mp4").size)
        assertTrue("no download progress: $progress", progress.any { it != null })
        // The player identifies the clicked clip by its media id, 11.
        waitUntil(10) { shown() is PlayerFragment && view<PlayerView>(R.id.video_view)?.player?.currentMediaItem?.mediaId == "11" }
        val item = view<PlayerView>(R.id.video_view)!!.player!!.currentMediaItem!!
        // The media item's uri is the local file path, not the remote address.
        assertEquals(file.path, item.playbackProperties!!.uri.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.registration_widget)!!.visibility)

        key(KeyEvent.KEYCODE_BACK)
        waitUntil { state() == AppState.VENUE_DASHBOARD && shown() is DashboardFragment }
    }

    @Test
    fun aDemoVideoIsHandedToTheNewPlayerAfterTheActivityStopsAndResumes() {
        launch()
        waitUntil { activity.window.decorView.findFocus() is VenueItemCardView }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        val playing = { view<PlayerView>(R.id.video_view)?.player?.currentMediaItem?.mediaId }
        waitUntil(20) { playing() == "11" }
        // Kept so the test can check that the restart builds a new player instead of reusing this
        // one.
        val old = view<PlayerView>(R.id.video_view)!!.player

        // The one-second idle lets the stop handling run on the main looper before the restart.
        controller.pause().stop()
        idle(1000)
        controller.restart().resume()
        assertNotSame(old, view<PlayerView>(R.id.video_view)!!.player)
        waitUntil(10) { playing() == "11" }
    }
}
