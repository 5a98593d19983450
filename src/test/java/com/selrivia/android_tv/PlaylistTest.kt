/*
 * Covers playback on a paired TV: playlists and mediaplans pushed as tasks, and a timeline saved
 * on disk. PairedTvApp seeds a device the CMS already knows, and SavedTimelineApp adds playlist 5
 * as timeline.json with its media files copied in. examplePlaylist reads playlists/5.json from the
 * CMS folder and sets every duration to 1, so the loop turns over within the test's waits.
 * playedMediaIds records the ids the repository hands to the player from the moment it is called.
 * The tests then check the order of that list, the files on disk and the posts the CMS received.
 */
package com.selrivia.android_tv

import android.view.View
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selrivia.cms.CmsStandIn
import com.selrivia.common.AppState
import java.io.File
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** A TV paired and set up earlier: reg.json and auth.json the CMS knows, settings.json, stats.json. */
open class PairedTvApp : TestApp() {
    override fun seed(profile: File, files: File) {
        profile.mkdirs()
        // id 7 and identifier tv7 match the values settingsJson puts in settings.json. knowDevice
        // below gets the same key and token as reg.json and auth.json.
        File(profile, "reg.json").writeText("""{"id":7,"identifier":"tv7","uuid":"tv-7","secret_key":"key7","code":"700700"}""")
        File(profile, "auth.json").writeText("""{"access_token":"token7","token_type":"Bearer","scope":"public","created_at":1700000000}""")
        File(profile, "settings.json").writeText(settingsJson(volume = 20, orientation = "normal"))
        File(profile, "stats.json").writeText("""{"run_sessions":[],"intro_is_shown":true}""")
        cms.knowDevice("key7", "token7")
    }
}

/** That TV with playlist 5 stored as its timeline and the playlist's media on disk. */
class SavedTimelineApp : PairedTvApp() {
    override fun seed(profile: File, files: File) {
        super.seed(profile, files)
        // served = true fills in the address and the digests, so the saved timeline matches the
        // files copied next.
        val timeline = examplePlaylist(cms, served = true)
        File(profile, "timeline.json").writeText(timeline.toString())
        for (m in timeline.getAsJsonObject("playlist").getAsJsonArray("media").map { it.asJsonObject }) {
            val name = m["filename"].asString
            // Files are named after original_id. For example, the banner.png item with original_id
            // 151 becomes files/media/151-banner.png. copyTo creates the media folder if it does
            // not exist.
            File(cms.folder, "media/$name").copyTo(File(files, "media/${m["original_id"].asLong}-$name"))
        }
    }
}

/** Example playlist 5 (media 51, 52, 53) with 1 s media; [served]: with the address and digests filled in. */
fun examplePlaylist(cms: CmsStandIn, served: Boolean): JsonObject {
    val text = File(cms.folder, "playlists/5.json").readText()
    // With served = false, the placeholder and digests stay as they are in the file. That is the
    // form the first test writes back into the CMS folder as playlist 6.
    val timeline = JsonParser.parseString(if (served) text.replace("{{base}}", cms.webUrl) else text).asJsonObject
    for (m in timeline.getAsJsonObject("playlist").getAsJsonArray("media").map { it.asJsonObject }) {
        m.addProperty("duration", 1.0)
        // The digest is the md5 of the CMS's own copy of the media file, so it matches what a
        // download would produce.
        if (served) m.addProperty("digest", CmsStandIn.md5(File(cms.folder, "media/${m["filename"].asString}")))
    }
    return timeline
}

/** The ids of the media the repository hands to the player, from now on. */
fun AppTest.playedMediaIds(): List<Long> {
    val ids = ArrayList<Long>()
    // observeForever also delivers the value already set, if there is one, so the list can start
    // with the item currently playing. The observer is never removed, so the list keeps growing
    // until the test ends.
    app.repository.nextMediaToPlay.observeForever { media -> media?.let { ids.add(it.id) } }
    return ids
}

/** Playback on a paired TV: the tasks update_playlist and update_mediaplan. */
@Config(application = PairedTvApp::class)
class PlaylistTest : AppTest() {

    @Test
    fun playlistIsStoredDownloadedMd5CheckedAndPlayedInOrderInALoop() {
        val timeline = examplePlaylist(cms, served = false)
        timeline.addProperty("media_id", 6)
        val media = timeline.getAsJsonObject("playlist").getAsJsonArray("media")
        // Adds a fourth item, a copy of the poster with id 54 and original_id 154, whose digest
        // cannot match the file's md5.
        media.add(media[2].deepCopy().asJsonObject.apply {
            addProperty("id", 54); addProperty("original_id", 154); addProperty("digest", "0".repeat(32))
        })
        File(cms.folder, "playlists/6.json").writeText(timeline.toString())
        launch()
        waitUntil { state() == AppState.PROD_CONTENT_PLAYER }
        val played = playedMediaIds()

        val id = pushTaskOnOpenSocket("update_playlist", """{"playlist_id":6}""")
        waitUntil { app.text(File(profile, "timeline.json")).contains("\"media_id\":6") }
        // Waits for files named by original_id. The fourth item would be 154-poster.png, which
        // must never appear.
        waitUntil { listOf("151-banner.png", "152-clip-a.mp4", "153-poster.png").all { File(files, "media/$it").isFile } }
        val from = played.size
        // At least 4 plays after the downloads give zipWithNext 3 pairs to check.
        waitUntil { played.size >= from + 4 }
        val order = listOf(51L, 52L, 53L)
        // Each next id must follow its predecessor in the loop 51, 52, 53, 51. For example, after
        // 53 the index is (2 + 1) % 3 = 0, so 51 must come next.
        played.drop(from).zipWithNext().forEach { (a, b) -> assertEquals("after $a in $played", order[(order.indexOf(a) + 1) % 3], b) }
        assertFalse("media with a wrong md5 played: $played", 54L in played)
        assertFalse(File(files, "media/154-poster.png").exists())
        assertTrue(taskPosted(id, "receive"))
        assertTrue(taskPosted(id, "complete"))
        assertTrue(cms.received("POST", "/api/device/current_state").any { it.body.contains("\"media_id\":6") })
    }

    @Test
    fun mediaplanPlaysTheMediaOfTheStageInForce() {
        val today = LocalDate.now()
        // English weekday names, such as "Monday", for the "day" field of each stage.
        fun day(d: LocalDate) = d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
        val plan = JsonObject().apply {
            addProperty("media_type", "contentplan")
            addProperty("media_id", 9)
            add("media", examplePlaylist(cms, served = false).getAsJsonObject("playlist").getAsJsonArray("media"))
            // Two stages: today from 00:00 with media 53, and tomorrow from 00:00 with media 51.
            // At any time during the test, today's stage is the one in force, so only 53 may play.
            add("timeline", JsonParser.parseString("""[{"date":"2024-01-01","day":"${day(today)}-00:00","ids":[53]},
                {"date":"2024-01-01","day":"${day(today.plusDays(1))}-00:00","ids":[51]}]""") as JsonArray)
        }
        File(cms.folder, "mediaplans").mkdirs()
        File(cms.folder, "mediaplans/9.json").writeText(plan.toString())
        launch()
        waitUntil { state() == AppState.PROD_CONTENT_PLAYER }
        val played = playedMediaIds()

        val id = pushTaskOnOpenSocket("update_mediaplan", """{"mediaplan_id":9}""")
        waitUntil { played.size >= 2 }
        assertEquals(listOf(53L), played.distinct())
        assertTrue(app.text(File(profile, "timeline.json")).contains("\"media_type\":\"contentplan\""))
        waitUntil { taskPosted(id, "complete") }
    }
}

/** Playback on a TV started again with a stored timeline. */
@Config(application = SavedTimelineApp::class)
class SavedTimelineTest : AppTest() {

    @Test
    fun storedTimelinePlaysAgainOnALaterStart() {
        launch()
        val played = playedMediaIds()
        waitUntil { played.size >= 3 }
        assertEquals(listOf(51L, 52L, 53L), played.take(3))
        // The app never fetched banner.png, so it played the file already under files/media.
        assertTrue(cms.received("GET", "/media/banner.png").isEmpty()) // played from the files kept
        waitUntil { cms.received("POST", "/api/device/current_state").any { it.body.contains("\"media_id\":5") } }
    }

    @Test
    fun emptyPlaylistShowsTheStopImage() {
        File(cms.folder, "playlists/8.json").writeText(
            """{"media_type":"playlist","media_id":8,"playlist":{"id":8,"name":"Empty","state":"active","media":[]}}""")
        launch()
        // The saved timeline has a media item to show, so the stop image must still be hidden at
        // this point.
        waitUntil { view<View>(R.id.image_view)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.ip_stop_playlist)!!.visibility)

        val id = pushTaskOnOpenSocket("update_playlist", """{"playlist_id":8}""")
        waitUntil { view<View>(R.id.ip_stop_playlist)!!.visibility == View.VISIBLE }
        waitUntil { taskPosted(id, "complete") }
    }
}
