package com.selrivia.android_tv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.selrivia.common.AppState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** A TV that has run the app before: stats.json is there. */
class IntroSeenApp : TestApp() {
    override fun seed(profile: File, files: File) {
        profile.mkdirs()
        File(profile, "stats.json").writeText("""{"run_sessions":[],"intro_is_shown":true}""")
    }
}

/** The logo and connecting status until CONNECTED; the intro on a first start only. */
class IntroTest : AppTest() {

    @Before
    fun framesFollowTheLooperClock() {
        // As on a TV, the 3 s intro animation runs with the clock (Robolectric would otherwise run
        // all its frames at once inside setup()).
        ShadowChoreographer.setPaused(true)
    }

    /** The visibility of the main layout's own view (the dashboard has a logo_image too). */
    private fun visibility(id: Int): Int {
        val main = view<ViewGroup>(R.id.main_activity_parent)!!
        return (0 until main.childCount).map { main.getChildAt(it) }.first { it.id == id }.visibility
    }

    @Test
    fun firstStartShowsTheLogoUntilConnectedAndAConfirmKeySkipsTheIntro() {
        // While the test holds the profile's lock, connect() waits at storing reg.json, so the
        // state stays before CONNECTED until the lock is let go.
        val end = System.currentTimeMillis() + 20_000
        var lock: Any? = null
        while (lock == null) {
            lock = runCatching { app.repository.config.profile }.getOrNull()
            if (lock == null) Thread.sleep(1)
            if (System.currentTimeMillis() > end) throw AssertionError("the profile did not load")
        }
        synchronized(lock) {
            launch()
            assertEquals(AppState.LOADED, state())
            assertEquals(View.VISIBLE, visibility(R.id.logo_image))
            assertEquals(View.VISIBLE, visibility(R.id.connecting))
            assertEquals(View.VISIBLE, visibility(R.id.startup_splash))
            assertEquals(View.GONE, visibility(R.id.content_container))

            key(KeyEvent.KEYCODE_DPAD_CENTER)
            assertNotEquals(View.VISIBLE, visibility(R.id.startup_splash))
            assertEquals(View.VISIBLE, visibility(R.id.content_container))
        }
        waitUntil { state() == AppState.VENUE_DASHBOARD }
        assertEquals(View.INVISIBLE, visibility(R.id.logo_image))
        assertEquals(View.INVISIBLE, visibility(R.id.connecting))
        waitUntil { app.text(File(profile, "stats.json")).contains("\"intro_is_shown\":true") }
    }

    @Test
    fun afterTheIntroIsSkippedTheRemoteMovesBetweenTheCards() {
        // A TV has no touch screen, so its windows are out of touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        launch()
        // The dashboard is there, behind the intro, and the window has been laid out.
        waitUntil { state() == AppState.VENUE_DASHBOARD && activity.window.decorView.viewRootImpl != null }
        controller.windowFocusChanged(true)
        idle(1000) // the rows have taken the focus while the intro plays on
        assertEquals(View.VISIBLE, visibility(R.id.startup_splash))
        remoteKey(KeyEvent.KEYCODE_DPAD_CENTER)
        assertNotEquals(View.VISIBLE, visibility(R.id.startup_splash))
        val title = { view<TextView>(R.id.selected_media_title)!!.text.toString() }
        waitUntil { title() == "Test pattern" }

        remoteKey(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Orange poster", title())
    }

    @Test
    @Config(application = IntroSeenApp::class)
    fun laterStartShowsNoIntro() {
        launch()
        assertNotEquals(View.VISIBLE, visibility(R.id.startup_splash))
        assertEquals(View.VISIBLE, visibility(R.id.content_container))
        waitUntil { state() == AppState.VENUE_DASHBOARD }
        idle(500)
        assertNotEquals(View.VISIBLE, visibility(R.id.startup_splash))
        assertNotEquals(View.VISIBLE, visibility(R.id.skip_video))
    }
}
