/*
 * Tests ProfileConfigImpl on temporary folders under Robolectric. It covers media paths and the
 * cache check, and the JSON stores that write to the profile folder but skip equal values. It also
 * covers reloading with load(), stats flags, clean-up of cached media, and reset. Most tests start
 * from loaded(), which writes a .uuid file before load() runs. The stats tests poll the file for
 * up to five seconds, since they do not rely on the write being finished when the call returns.
 */
package com.selrivia.common.repository.config

import com.google.gson.Gson
import com.selrivia.common.repository.models.AuthResponse
import com.selrivia.common.repository.models.Dashboard
import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.RegResponse
import com.selrivia.common.repository.models.SettingsArguments
import com.selrivia.common.repository.models.Timeline
import com.selrivia.common.repository.models.TimelineStage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class ProfileConfigImplTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy because TemporaryFolder can only create folders once the rule has run before the test,
     * which is after the property initializers of the test instance.
     */
    private val profileDir by lazy { tmp.newFolder("profile") }
    private val cacheDir by lazy { tmp.newFolder("cache") }

    private fun profile() = ProfileConfigImpl("SMB", profileDir.path, cacheDir.path, emptyMap())
    private fun loaded() = profile().apply { File(profileDir, ".uuid").writeText("device-1"); runBlocking { load() } }

    private fun media(id: Long, originalId: Long?, file: String, digest: String = "") = Media(null, "video/mp4", null,
        digest, "http://127.0.0.1:9/$id", 5.0, file, 0, null, null, id, 5.0, null, "m$id", null, null, arrayListOf(),
        null, null, "media", "http://127.0.0.1:9/$id", null, originalId)

    private val mySettings = Gson().fromJson("""{"orientation":"right","volume":40,"id":3}""", SettingsArguments::class.java)
    private val myTimeline = Timeline(null, arrayListOf(media(5, 15, "a.mp4")), arrayListOf(TimelineStage("", "Monday-09:00", arrayListOf(5L))), 9L, "contentplan")
    private val myDashboard = Dashboard(null, null, "demo", "Venues", arrayListOf())

    /**
     * Removes any Timber trees planted while loading, so they do not log into later tests.
     */
    @After fun uproot() = Timber.uprootAll()

    @Test
    fun mediaPathPrefersOriginalIdAndReplacesSlashes() {
        // Original id 7 is used instead of id 42, and both the slash and the backslash in
        // "a/b\c.mp4" become underscores, giving 7-a_b_c.mp4 under media/.
        assertEquals("${cacheDir.path}/media/7-a_b_c.mp4", profile().mediaPath(media(42, 7, "a/b\\c.mp4")))
    }

    @Test
    fun mediaPathFallsBackToId() {
        // With no original id, the id 42 names the file.
        assertEquals("${cacheDir.path}/media/42-v.mp4", profile().mediaPath(media(42, null, "v.mp4")))
    }

    @Test
    fun mediaIsCachedWhenTheFileIsPresentAndItsMd5Matches() {
        val p = profile()
        val good = media(1, 1, "x.mp4", "5d41402abc4b2a76b9719d911017c592")
        val bad = media(2, 2, "y.mp4", "00000000000000000000000000000000")
        // Both files hold the same five bytes; only good's digest is the one the test expects to
        // match them.
        listOf(good, bad).forEach { File(p.mediaPath(it)).apply { parentFile!!.mkdirs(); writeText("hello") } }
        assertTrue(p.mediaIsCached(good))
        assertFalse(p.mediaIsCached(bad))
        // Same digest as good but no file written, so the file must exist as well as match.
        assertFalse(p.mediaIsCached(media(3, 3, "z.mp4", "5d41402abc4b2a76b9719d911017c592")))
    }

    @Test
    fun storesWriteJsonFilesAndSkipEqualValues() {
        val p = loaded()
        // Stores a value and checks the JSON file reads back equal. It then deletes the file and
        // stores a different instance with equal content, made by a Gson round trip, and expects
        // no new file. An equal value is therefore skipped by content, not by reference.
        fun check(name: String, value: Any, store: suspend (Any) -> Unit) {
            val file = File(profileDir, name)
            runBlocking { store(value) }
            assertEquals(name, value, Gson().fromJson(file.readText(), value::class.java))
            file.delete()
            runBlocking { store(Gson().fromJson(Gson().toJson(value), value::class.java)) }
            assertFalse("$name rewritten for an equal value", file.exists())
        }
        check("reg.json", RegResponse(1, "abc", "device-1", "secret", "123456")) { p.store(it as RegResponse) }
        check("auth.json", AuthResponse("token")) { p.store(it as AuthResponse) }
        check("settings.json", mySettings) { p.store(it as SettingsArguments) }
        check("timeline.json", myTimeline) { p.store(it as Timeline) }
        check("dashboard.json", myDashboard) { p.store(it as Dashboard) }
    }

    @Test
    fun loadReadsTheStoredFilesBack() {
        // Values are written by one loaded profile and read by a fresh one, so they can only come
        // back through the files.
        loaded().apply { runBlocking { store(mySettings); store(myTimeline); store(myDashboard) } }
        val p = loaded()
        assertEquals(listOf<Any?>(mySettings, myTimeline, myDashboard), listOf(p.settings, p.timeline, p.dashboard))
    }

    @Test
    fun anExistingStatsFileMarksTheIntroShown() {
        val p = loaded()
        assertEquals(false, p.stats.introIsShown)
        File(profileDir, "stats.json").writeText("""{"intro_is_shown":false}""")
        runBlocking { p.load() }
        // The file says false, yet the flag reads true after load, so the mere presence of
        // stats.json marks the intro shown.
        assertEquals(true, p.stats.introIsShown)
    }

    @Test
    fun signupIsStoredCompleted() {
        val p = loaded()
        assertTrue(p.setSignupIsCompleted())
        // The flag is a one-time setter: the second call reports nothing new.
        assertFalse(p.setSignupIsCompleted())
        val file = File(profileDir, "stats.json")
        val end = System.currentTimeMillis() + 5000
        while (!(file.exists() && file.readText().contains("signup_is_completed")) && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(file.readText(), file.readText().contains("\"signup_is_completed\":true"))
    }

    @Test
    fun cleanUpDeletesOnlyUnusedFilesOlderThanFiveDays() {
        val p = profile()
        val day = 24 * 60 * 60 * 1000L
        fun file(name: String, days: Int) = File(cacheDir, "media/$name").apply {
            parentFile!!.mkdirs(); writeText(name); setLastModified(System.currentTimeMillis() - days * day)
        }
        val usedOld = file("1-used.mp4", 6)
        val unusedOld = file("2-old.mp4", 6)
        val unusedRecent = file("3-new.mp4", 4)
        // Only media 1 points at usedOld. The expected result keeps it despite its 6 days, deletes
        // the 6-day unused file, and keeps the 4-day unused one.
        p.cleanUpUnused(arrayListOf(media(1, 1, "used.mp4").copy(localPath = usedOld.absolutePath)))
        assertEquals(listOf(true, false, true), listOf(usedOld, unusedOld, unusedRecent).map { it.exists() })
    }

    @Test
    fun resetRemovesTheProfileFiles() {
        val p = loaded()
        runBlocking { p.store(mySettings); p.store(myTimeline); p.store(myDashboard); p.store(RegResponse(1, "abc")) }
        p.appStarted()
        val stats = File(profileDir, "stats.json")
        val end = System.currentTimeMillis() + 5000
        // Waits for the stats file that appStarted writes, so reset has it to remove as well.
        while (!stats.exists() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(stats.exists())
        val media = File(cacheDir, "media/1-a.mp4").apply { writeText("a") }
        runBlocking { p.reset() }
        // The profile folder must be empty after reset, while the cached media file outside it is
        // left in place.
        assertEquals(listOf<String>(), profileDir.list()?.toList() ?: listOf<String>())
        assertTrue(media.exists())
    }
}
