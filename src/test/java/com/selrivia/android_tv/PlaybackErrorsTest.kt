/*
 * Seeds a paired TV with a saved playlist and checks three playback failures. A cached file that
 * is not a video is skipped to the next item. An IPTV stream that never finishes buffering is
 * skipped after about thirty seconds. A playlist whose only channel returns 404 shows the
 * broken-channel image and restarts the content after about a minute. PairedApp writes the profile
 * files and registers the keys with cms before the app starts, and each subclass supplies the
 * playlist's media array through media(), built from item().
 */
package com.selrivia.android_tv

import android.view.View
import com.selrivia.cms.CmsStandIn
import com.selrivia.common.AppState
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A paired TV (known to the CMS) whose saved timeline is [media]; its media files are cached under files/media. */
abstract class PairedApp : TestApp() {
    /**
     * Returns the media objects, comma-separated, that go inside the playlist's media array. base
     * is the CMS web address, and cached is files/media, where items can be given their files
     * ahead of time.
     */
    abstract fun media(base: String, cached: File): String

    override fun seed(profile: File, files: File) {
        profile.mkdirs()
        // The keys here match auth.json and the knowDevice call below. stats.json marks the intro
        // as shown, so playback is not held back by it.
        File(profile, "reg.json").writeText("""{"id":7,"identifier":"tv7abc","uuid":"u7","secret_key":"s7","code":"777777"}""")
        File(profile, "auth.json").writeText("""{"access_token":"t7"}""")
        File(profile, "settings.json").writeText("""{"volume":50,"orientation":"normal"}""")
        File(profile, "stats.json").writeText("""{"intro_is_shown":true}""")
        cms.knowDevice("s7", "t7")
        val cached = File(files, "media").apply { mkdirs() }
        File(profile, "timeline.json").writeText(
            """{"media_type":"playlist","media_id":9,"playlist":{"id":9,"name":"p","state":"active","media":[${media(cms.webUrl, cached)}]}}"""
        )
    }

    /**
     * Builds one media object. filename is the URL's last path segment. When a cached file is
     * given, digest is that file's md5; otherwise it is empty. Cached files are named
     * "<id>-<filename>", for example 61-broken.mp4.
     */
    fun item(id: Long, type: String, url: String, duration: Double, cached: File? = null) =
        """{"id":$id,"original_id":$id,"name":"m$id","content_type":"$type","type":"x","filename":"${url.substringAfterLast('/')}",
           "download_url":"$url","url":"$url","digest":"${cached?.let { CmsStandIn.md5(it) } ?: ""}","filesize":0,
           "duration":$duration,"length":$duration,"tags":[]}"""
}

/** A video whose cached file is not a video, then an image. */
class BrokenVideoApp : PairedApp() {
    override fun media(base: String, cached: File): String {
        // Writes 500 copies of a 12-character text, 6000 bytes in all, under a video name and a
        // video content type.
        val video = File(cached, "61-broken.mp4").apply { writeText("not a video ".repeat(500)) }
        val image = File("stubs/cms/example/media/poster.png").copyTo(File(cached, "62-poster.png"))
        return item(61, "video/mp4", "${base}media/broken.mp4", 600.0, video) + "," + item(62, "image/png", "${base}media/poster.png", 600.0, image)
    }
}

/** One IPTV channel whose stream is gone (404). */
class BrokenChannelApp : PairedApp() {
    /**
     * No cached file and an empty digest, so the app has to fetch the URL, and the CMS answers it
     * with 404.
     */
    override fun media(base: String, cached: File) = item(71, "video/iptv", "${base}media/gone.m3u8", 600.0)
}

/** An IPTV channel whose stream server answers a byte a second (it keeps buffering), then an image. */
class StalledChannelApp : PairedApp() {
    val stream = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Serves a playlist header padded to 300 characters at one byte per second. The whole
            // body would take about 300 seconds, far longer than the test waits, so the player
            // keeps buffering.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("#EXTM3U\n".padEnd(300, '#')).throttleBody(1, 1, TimeUnit.SECONDS)
        }
        // Port 0 lets the system pick a free port. stream.url() then reports the port that was
        // chosen.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    override fun media(base: String, cached: File): String {
        val image = File("stubs/cms/example/media/poster.png").copyTo(File(cached, "82-poster.png"))
        // Only the channel's URL points at this server. The image comes from the CMS and is
        // already cached.
        return item(81, "video/iptv", stream.url("/live.m3u8").toString(), 600.0) + "," + item(82, "image/png", "${base}media/poster.png", 600.0, image)
    }
}

class PlaybackErrorsTest : AppTest() {

    @Test
    @Config(application = BrokenVideoApp::class)
    fun aMediaThatFailsIsSkippedToTheNext() {
        launch()
        waitUntil { state() == AppState.PROD_CONTENT_PLAYER && view<View>(R.id.video_view)?.visibility == View.VISIBLE }
        // Uses a longer limit than the default, to leave time for the failed video to be detected
        // and skipped.
        waitUntil(30) { view<View>(R.id.image_view)?.visibility == View.VISIBLE }
        assertEquals(62L, app.repository.nextMediaToPlay.value?.id)
        assertEquals(View.GONE, view<View>(R.id.video_view)!!.visibility)
        assertEquals(app.getString(R.string.media_skip), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(application = StalledChannelApp::class)
    fun aMediaBufferingForThirtySecondsIsSkipped() {
        // The cast works because @Config makes StalledChannelApp the application for this test.
        val stream = (app as StalledChannelApp).stream
        try {
            launch()
            // The request count shows the player has actually reached the stalled server, so the
            // timing starts from real buffering.
            waitUntil { stream.requestCount > 0 && view<View>(R.id.video_view)?.visibility == View.VISIBLE }
            val t = System.currentTimeMillis()
            waitUntil(45) { view<View>(R.id.image_view)?.visibility == View.VISIBLE }
            // More than 28 s must pass before the skip: a 30 s buffering limit with some margin
            // for when the timer started.
            assertTrue(System.currentTimeMillis() - t > 28_000)
            assertEquals(82L, app.repository.nextMediaToPlay.value?.id)
            waitUntil { cms.received("POST", "/api/device/logs").joinToString { it.body }.contains("channel buffering timeout skipped") }
        } finally {
            // The server runs its own threads, so it is shut down even when an assertion fails.
            stream.shutdown()
        }
    }

    @Test
    @Config(application = BrokenChannelApp::class)
    fun aSingleBrokenChannelShowsTheBrokenImageAndRestartsAfterAMinute() {
        launch()
        val requests = { cms.received("GET", "/media/gone.m3u8").size }
        waitUntil(40) { requests() > 0 && view<View>(R.id.ip_chanel_broke)?.visibility == View.VISIBLE }
        val shown = System.currentTimeMillis()
        // A snapshot of the fetch count: only a fetch made after it proves that the content
        // started again.
        val tried = requests()
        waitUntil { cms.received("POST", "/api/device/logs").joinToString { it.body }.contains("Restart content init") }

        waitUntil(80) { requests() > tried } // the content restarted and asks for the channel again
        // A minute minus a 5 s margin between the broken image appearing and the channel being
        // asked for again.
        assertTrue(System.currentTimeMillis() - shown > 55_000)
    }
}
