/*
 * Unit tests of LiveViewModel built on FakeRepository, whose LiveData fields each test sets
 * directly and which counts calls to getNextMedia. The title, description and badge tests check a
 * fallback chain: first the media's own text, then the venue whose id equals the media tag, then
 * the dashboard title, and finally an empty string. The queue test groups an image and a youtube
 * item and stops the image. The timer tests measure how long after mediaStarted the repository is
 * asked for the next media.
 */
package com.selrivia.android_tv.common

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selrivia.common.AppState
import com.selrivia.common.metrics.MetricsRouter
import com.selrivia.common.repository.MediaSequencer
import com.selrivia.common.repository.Repository
import com.selrivia.common.repository.config.RootConfig
import com.selrivia.common.repository.models.Dashboard
import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.SettingsArguments
import com.selrivia.common.repository.models.Venue
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Only what LiveViewModel reads; getNextMedia calls are counted. */
private class FakeRepository(context: Context) : Repository {
    /**
     * An AtomicInteger, because the view model's timer may call getNextMedia off the test thread
     * while the test polls the count.
     */
    val nextCalls = AtomicInteger()
    override val config = object : RootConfig {
        override val branch get() = TODO()
        override val profile get() = TODO()
        override val statsManager get() = TODO()
        override suspend fun load() {}
    }
    override val metricsRouter = MetricsRouter(config, context)
    override val pairingCode = MutableLiveData("")
    override val clearExoplayerList = MutableLiveData(false)
    override val appState = MutableLiveData(AppState.PROD_CONTENT_PLAYER)
    override val settingsLive = MutableLiveData<SettingsArguments>()
    override val mediaIsDownloaded = MutableLiveData<Media>()
    override val disconnected = MutableLiveData(false)
    override val dashboard = MutableLiveData<Dashboard>()
    override val content = MutableLiveData<MediaSequencer>()
    override val _demoMedia = MutableLiveData<Media>()
    override val contentIsSwitched = MutableLiveData(false)
    override val cmsRedirectURL: LiveData<String> = MutableLiveData("")
    override val showProgress = MutableLiveData<Int>()
    override val showIntro = MutableLiveData(false)
    override val nextMediaToPlay = MutableLiveData<Media>()
    override val contentMediaCount = 0
    override var introIsShown = true
    override suspend fun connect() {}
    override fun isRegistered() = true
    override fun loadDashboard() {}
    override fun runSavedContent() {}
    override fun getDemoMedia(media: Media) {}
    override fun getDemoContent(playlistId: Long) {}
    override fun contentSwitchApplied() {}
    override fun dashboardIsShown() {}
    override fun playContent() {}
    override fun setStateTodashboard() {}
    override fun cancelAllDownloads() {}
    override fun getMediaLocalPath(media: Media) = ""
    override fun setDashBoardAppState() {}
    override fun selectVenue(venueId: Long) {}
    override fun getNextMedia() { nextCalls.incrementAndGet() }
    /**
     * Always false, so this repository never asks for the update prompt.
     */
    override suspend fun isUpdateDialogShow() = false
    override fun downloadMediaIsHandled() {}
    override fun logInfoToserv(msg: String) {}
    override fun logErrToserv(msg: String) {}
    override fun sendStateToserv() {}
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class LiveViewModelTest {
    /**
     * Robolectric's application supplies the Context that the MetricsRouter is built with.
     */
    private val repo = FakeRepository(RuntimeEnvironment.getApplication())
    private val model = LiveViewModel(repo)

    /**
     * Builds a Media with fixed values apart from the given parameters; duration fills both
     * duration arguments. tag is set on the built object and is what the venue lookup matches.
     */
    private fun media(title: String? = null, description: String? = null, badge: String? = null, tag: Long = 0,
                      duration: Double = 5.0) = Media(badge, "image/png", description, "", "http://127.0.0.1:9/1",
        duration, "f", 0, null, null, 1, duration, null, "m", null, null, arrayListOf(), title, null, "media",
        "http://127.0.0.1:9/1", null, 1).apply { this.tag = tag }

    /**
     * Venue 7 carries the text "Venue seven". Venue 8 carries an empty string, so a media tagged 8
     * falls past it to the dashboard title.
     */
    private fun dashboard(title: String?) = Dashboard(null, null, "", title,
        arrayListOf(Venue(null, null, "", 7, null, "Venue seven"), Venue(null, null, "", 8, null, "")))

    @Test
    fun titleFallsBackToVenueThenDashboardThenEmpty() {
        repo.dashboard.value = dashboard("Board")
        assertEquals("Own", model.getMediaTitle(media(title = "Own", tag = 7)))
        // An empty own title counts as missing and falls back to the venue text.
        assertEquals("Venue seven", model.getMediaTitle(media(title = "", tag = 7)))
        // Tag 8 finds a venue with empty text and tag 99 finds no venue; both end at the dashboard
        // title.
        assertEquals("Board", model.getMediaTitle(media(tag = 8)))
        assertEquals("Board", model.getMediaTitle(media(tag = 99)))
        repo.dashboard.value = dashboard(null)
        // With no dashboard title and no matching venue the result is empty, and a null media
        // gives empty as well.
        assertEquals("", model.getMediaTitle(media(tag = 99)))
        assertEquals("", model.getMediaTitle(null))
    }

    @Test
    fun descriptionFallsBackToVenueThenDashboardThenEmpty() {
        repo.dashboard.value = dashboard("Board")
        assertEquals("Own", model.getMediaDescription(media(description = "Own", tag = 7)))
        assertEquals("Venue seven", model.getMediaDescription(media(description = "", tag = 7)))
        assertEquals("Board", model.getMediaDescription(media(tag = 99)))
        // With a null dashboard even tag 7 finds no venue, so the description is empty.
        repo.dashboard.value = null
        assertEquals("", model.getMediaDescription(media(tag = 7)))
    }

    @Test
    fun badgeIsTheMediaBadgeOrEmpty() {
        assertEquals(listOf("NEW", "", ""),
            listOf(model.getMediaBadge(media(badge = "NEW")), model.getMediaBadge(media()), model.getMediaBadge(null)))
    }

    @Test
    fun aYoutubeItemNextInTurnIsPlayedAsYoutube() {
        val image = media()
        // copy changes only contentType, so the two items differ in type alone.
        val youtube = media().copy(contentType = "youtube/video")
        model.groupNewMedia(image)
        model.groupNewMedia(youtube)
        // Stopping the image moves the queue on. Idling the main looper lets work posted to it run
        // before the checks.
        model.mediaStopped(image)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(youtube, model.mediaToPlay)
        assertEquals(true, model.playYoutube.value)
    }

    @Test
    fun timerAsksForTheNextMediaAtDurationLessTwoTenths() {
        // nanoTime is monotonic, so the measured gap is not affected by wall clock changes.
        val start = System.nanoTime()
        model.mediaStarted(media(duration = 1.0))
        val end = start + 3_000_000_000L
        // Polls every 5 ms for up to 3 s until the timer has asked for the next media.
        while (repo.nextCalls.get() == 0 && System.nanoTime() < end) Thread.sleep(5)
        val elapsedMs = (System.nanoTime() - start) / 1_000_000
        assertEquals(1, repo.nextCalls.get())
        // A 1.0 s media less 0.2 s gives 800 ms. The window 700..979 allows for scheduling jitter
        // but still excludes the full 1000 ms.
        assertTrue("advanced after $elapsedMs ms, not about 800", elapsedMs in 700..979)
    }

    @Test
    fun noTimerForAtMostTwoTenthsAndAStartCancelsThePreviousTimer() {
        // The second start cancels the 800 ms timer of the first one. Its own 0.2 s duration
        // leaves nothing to wait for, so no timer starts.
        model.mediaStarted(media(duration = 1.0))
        model.mediaStarted(media(duration = 0.2))
        // 1.3 s is past the first timer's 800 ms, so a timer that had not been cancelled would
        // have called by now.
        Thread.sleep(1300)
        assertEquals(0, repo.nextCalls.get())
    }
}
