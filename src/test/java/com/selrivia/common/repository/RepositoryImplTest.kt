/*
 * Tests RepositoryImpl's play rotation, its choice of next media, its update check and its log
 * line format against a MockWebServer on 127.0.0.1. start() writes a device uuid and a config.json
 * that points the api, websocket and web URLs at the server. It then builds the repository and
 * waits for the dashboard state. Rotation tests feed media through addToRotation and query the
 * MediaSequencer in repo.content. Other tests start a timeline, swap the version body the server
 * returns, or read the log files written under the files directory.
 */
package com.selrivia.common.repository

import android.app.Application
import android.os.Looper
import com.selrivia.cms.Start
import com.selrivia.common.AppState
import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.MediaContentType.MEDIA_CONTENT_IMAGE
import com.selrivia.common.repository.models.MediaContentType.MEDIA_CONTENT_VIDEO
import com.selrivia.common.repository.models.MediaContentType.MEDIA_CONTENT_WIDGET
import com.selrivia.common.repository.models.PlayList
import com.selrivia.common.repository.models.Timeline
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import timber.log.Timber

/** A RepositoryImpl against a local server that knows only device/google_play_version (404 otherwise). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class RepositoryImplTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Volatile, because the server's dispatcher thread reads it while the test thread sets it.
     */
    @Volatile private var versionBody = "{}"
    private lateinit var repo: RepositoryImpl

    /**
     * Builds a Media whose content type and digest vary by test. For id n, the download URL ends
     * in n and the file name is "fn".
     */
    private fun media(id: Long, type: String, digest: String = "") = Media(null, type, null, digest,
        "http://127.0.0.1:9/$id", 5.0, "f$id", 0, null, null, id, 5.0, null, "m$id", null, null, arrayListOf(),
        null, null, "media", "http://127.0.0.1:9/$id", null, id)

    /**
     * Idles the main looper on each pass so posted LiveData values arrive. Fails after 20 s.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("not in 20 s: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Before
    fun start() {
        Timber.uprootAll()
        // Only the version path answers, with whatever versionBody holds when the request arrives;
        // every other path gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/api/device/google_play_version") MockResponse().setBody(versionBody)
                else MockResponse().setResponseCode(404)
        }
        // Port 0 lets the system pick a free port, which is read back from server.port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val base = "http://127.0.0.1:${server.port}/"
        // The SMB directory is created so the .uuid file can be written into it; "SMB" is also the
        // branch named in config.json.
        File(app.applicationInfo.dataDir, "SMB").mkdirs()
        File(app.applicationInfo.dataDir, "SMB/.uuid").writeText("device-1")
        File(app.applicationInfo.dataDir, "config.json").writeText(
            """{"branch":"SMB","api_url":"${base}api/","ws_url":"ws://127.0.0.1:${server.port}/ws","web_url":"$base"}""")
        Start.networkOn(app)
        repo = RepositoryImpl(app)
        // Tests begin only after appState has reached VENUE_DASHBOARD.
        waitFor("dashboard state") { repo.appState.value == AppState.VENUE_DASHBOARD }
    }

    @After
    fun stop() {
        Timber.uprootAll()
        server.shutdown()
    }

    /**
     * a and c are videos and b is an image, so a search by type finds one image between two
     * videos.
     */
    private val a = media(1, "video/mp4")
    private val b = media(2, "image/png")
    private val c = media(3, "video/mp4")
    /**
     * Throws if content has no value yet.
     */
    private val sequencer get() = repo.content.value!!

    /** The media handed to the play rotation as downloaded, in order. */
    private fun play(vararg media: Media) {
        media.forEach { repo.addToRotation(it) }
        // Idling the main looper lets work posted by addToRotation run before the sequencer is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun nextStartsAtTheFirstAndWraps() {
        // An empty rotation gives null.
        assertNull(sequencer.next())
        play(a, b, c)
        // Four calls over three media, so the fourth wraps back to a.
        assertEquals(listOf(a, b, c, a), List(4) { sequencer.next() })
    }

    @Test
    fun peekNextToWraps() {
        play(a, b, c)
        // After c comes a, and a media not in the rotation gives null.
        assertEquals(listOf(b, a, null), listOf(sequencer.peekNextTo(a), sequencer.peekNextTo(c), sequencer.peekNextTo(media(9, "video/mp4"))))
    }

    @Test
    fun peekPrevToByTypeWraps() {
        play(a, b, c)
        // Searching back from a wraps to the last video, c. Searching back from c finds the image
        // b.
        assertEquals(c, sequencer.peekPrevTo(a, MEDIA_CONTENT_VIDEO))
        assertEquals(b, sequencer.peekPrevTo(c, MEDIA_CONTENT_IMAGE))
        // From b the search goes round the list and ends at b, the only image.
        assertEquals(b, sequencer.peekPrevTo(b, MEDIA_CONTENT_IMAGE))
        // There is no widget in the rotation, so the search gives null.
        assertNull(sequencer.peekPrevTo(b, MEDIA_CONTENT_WIDGET))
    }

    @Test
    fun peekPrevToWithoutATypeAcceptsAnyType() {
        // MediaSequencer: "Without a type argument, any content type is accepted."
        play(a, b, c)
        assertEquals(b, sequencer.peekPrevTo(c))
    }

    @Test
    fun indexOfFindsTheMediaOrMinusOne() {
        play(a, b, c)
        // Both a media that is not present and null give -1.
        assertEquals(listOf(1, -1, -1), listOf(sequencer.indexOf(b), sequencer.indexOf(media(9, "image/png")), sequencer.indexOf(null)))
    }

    private fun nextMedia(): Media? {
        // getNextMedia posts its result; idling lets nextMediaToPlay take the value before it is
        // read.
        repo.getNextMedia()
        shadowOf(Looper.getMainLooper()).idle()
        return repo.nextMediaToPlay.value
    }

    @Test
    fun getNextMediaSkipsUncachedMediaPostsNonCacheableOnesAndWraps() {
        val cached = media(11, "image/png", "5d41402abc4b2a76b9719d911017c592")
        // Writes a file at the local path of cached so it is present on disk. uncached has the
        // same digest but no file.
        File(repo.getMediaLocalPath(cached)).apply { parentFile!!.mkdirs(); writeText("hello") }
        val uncached = media(12, "video/mp4", "5d41402abc4b2a76b9719d911017c592")
        val youtube = media(13, "youtube/video").copy(downloadUrl = "https://www.youtube.com/watch?v=yt13")
        val iptv = media(14, "video/iptv")
        val playlist = PlayList(null, 1, arrayListOf(cached, uncached, youtube, iptv), "p", "active", null)
        // runBlocking because startTimeline is a suspend function; the timeline carries the
        // playlist and no content plan.
        runBlocking { repo.startTimeline(Timeline(playlist, null, null, 1, "playlist"), true) }
        // uncached is skipped, youtube and iptv are returned without a local file, and the fourth
        // call wraps to cached.
        assertEquals(listOf(cached, youtube, iptv, cached), List(4) { nextMedia() })
    }

    @Test
    fun updateDialogOnlyForAPlayVersionNewerThan2135() {
        // Waits until repo.service is set before running the check.
        waitFor("service") { repo.service != null }
        // Each call sets the body the server will return and runs the suspend check to completion.
        fun show(body: String): Boolean { versionBody = body; return runBlocking { repo.isUpdateDialogShow() } }
        // Only a version above 2135 shows the prompt. 2135 itself, a lower version, and a body
        // without a version do not.
        assertTrue(show("""{"version":"2136"}"""))
        assertFalse(show("""{"version":"2135"}"""))
        assertFalse(show("""{"version":"2000"}"""))
        assertFalse(show("{}"))
    }

    @Test
    fun logLinesCarryTheCodesOfTheLogCodesAsset() {
        // Logs through the Timber trees planted after start() uprooted the old ones, then reads
        // the log_ files under filesDir/logs.
        Timber.w("broken channel skipped: 5")
        Timber.e("Task completion failed 7")
        Timber.i("nothing known")
        val logs = File(Start.filesDir(app), "logs")
        val lines = logs.listFiles()!!.filter { it.name.startsWith("log_") }.flatMap { it.readLines() }
        fun line(msg: String) = lines.single { it.endsWith(": $msg") }
        // A known warning gets the W400 code after its level and a known error gets E105. An
        // unknown message keeps the code column blank.
        assertTrue(line("broken channel skipped: 5"), line("broken channel skipped: 5").contains(" WARNING W400   : "))
        assertTrue(line("Task completion failed 7"), line("Task completion failed 7").contains(" ERROR E105   : "))
        assertTrue(line("nothing known"), line("nothing known").contains(" INFO        : "))
    }
}
