/*
 * Checks the analytics events and the stats.json file the app writes across a first start and a
 * second start on the same profile. EventsApp plants a Timber tree while seeding that keeps the
 * event name from every "event: " log line. SecondStartApp also writes a stats.json that holds one
 * finished run session. Each test launches, waits for the dashboard state, and then compares the
 * collected event names with the session count and flags parsed from the file.
 */
package com.selrivia.android_tv

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selrivia.common.AppState
import java.io.File
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import timber.log.Timber

/** Hears the analytics events the app sends (MetricsRouter logs each one through Timber). */
open class EventsApp : TestApp() {
    /**
     * A synchronized list, because the Timber tree may add from any thread that logs while the
     * test reads it with toList().
     */
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun seed(profile: File, files: File) {
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                // Keeps only the text between the prefix and ", details", so "event: Show Video,
                // details ..." stores "Show Video". If a line has no ", details", substringBefore
                // keeps the whole rest.
                if (message.startsWith("event: ")) events.add(message.removePrefix("event: ").substringBefore(", details"))
            }
        })
    }
}

/** The same TV started once before: stats.json holds one run session and the flags of that run. */
class SecondStartApp : EventsApp() {
    override fun seed(profile: File, files: File) {
        // The parent runs first, so the event tree is planted and this start's events are heard as
        // well.
        super.seed(profile, files)
        // The profile directory must exist before writeText can create stats.json inside it.
        profile.mkdirs()
        File(profile, "stats.json").writeText(
            """{"run_sessions":[{"started":1700000000000,"finished":1700000600000,"content_sessions":[]}],
               "demo_video_is_chosen":false,"demo_video_is_shown":true,"cms_redirect_is_done":true,
               "signup_is_completed":false,"intro_is_shown":true}"""
        )
    }
}

class StatsTest : AppTest() {

    private val events get() = (app as EventsApp).events

    /** stats.json once the app has written it whole: a rewrite empties the file first. */
    private fun stats(): JsonObject {
        // Makes up to 100 tries 10 ms apart, about a second in all. A parse of an emptied or
        // half-written file throws and runCatching swallows it. The return inside the lambda
        // leaves stats() on the first parse that succeeds.
        repeat(100) {
            runCatching { return JsonParser.parseString(File(profile, "stats.json").readText()).asJsonObject }
            Thread.sleep(10)
        }
        // This last try is outside runCatching, so a file that is still unreadable fails the test
        // with the parse error itself.
        return JsonParser.parseString(File(profile, "stats.json").readText()).asJsonObject
    }

    /**
     * Stays false while stats.json does not exist or the key is absent, so waitUntil can poll it
     * before the app's first write.
     */
    private fun flag(name: String) = File(profile, "stats.json").isFile && stats().get(name)?.asBoolean == true

    @Test
    @Config(application = EventsApp::class)
    fun aFirstRunCountsOneSessionAndRecordsTheDemoVideoAndTheSignup() {
        launch()
        // The test also waits for the file so that stats() below never reads a stats.json that
        // does not exist yet.
        waitUntil { state() == AppState.VENUE_DASHBOARD && File(profile, "stats.json").isFile }
        assertEquals(1, stats().getAsJsonArray("run_sessions").size())
        assertEquals(listOf("First app launch"), events.toList())

        clickFirstCard()
        waitUntil { flag("demo_video_is_shown") }
        assertTrue(events.contains("Show Video"))

        waitForOpenSocket()
        cms.pushTask("signup_complete")
        waitUntil { flag("signup_is_completed") }
        // The exact list shows that no other event was sent between the three.
        assertEquals(listOf("First app launch", "Show Video", "Signup Completed"), events.toList())
        // The count is still 1 after the signup task, so handling a task did not add a run
        // session.
        assertEquals(1, stats().getAsJsonArray("run_sessions").size())
    }

    @Test
    @Config(application = SecondStartApp::class)
    fun aSecondRunCountsTwoSessionsAndKeepsTheFlags() {
        launch()
        // stats() can be polled at once here because the seeded file already exists. A count of 2
        // means the new session was appended to the seeded one.
        waitUntil { state() == AppState.VENUE_DASHBOARD && stats().getAsJsonArray("run_sessions").size() == 2 }
        assertEquals(listOf("Second app launch - demo"), events.toList())
        val stats = stats()
        for (name in listOf("intro_is_shown", "demo_video_is_shown", "cms_redirect_is_done")) assertTrue(name, stats.get(name).asBoolean)
        // The first entry keeps the seeded started value, so the old session was kept at index 0
        // and not replaced.
        assertEquals(1700000000000, stats.getAsJsonArray("run_sessions")[0].asJsonObject.get("started").asLong)
    }
}
