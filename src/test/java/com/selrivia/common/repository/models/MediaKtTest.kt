/*
 * Tests the Media helpers. It checks which media types count as cacheable, that unresolvable
 * YouTube links stay null, and how many cacheable media are still missing from the cache of a
 * profile.
 */
package com.selrivia.common.repository.models

import com.selrivia.common.repository.config.ProfileConfig
import com.selrivia.common.repository.config.ProfileConfigImpl
import com.selrivia.common.repository.config.RootConfig
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class MediaKtTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The id doubles as the original id, so each media file name depends on the id alone.
     */
    private fun media(id: Long, type: String, digest: String = "") = Media(null, type, null, digest,
        "http://127.0.0.1:9/$id", 5.0, "f$id", 0, null, null, id, 5.0, null, "m$id", null, null, arrayListOf(),
        null, null, "media", "http://127.0.0.1:9/$id", null, id)

    @After fun uproot() = Timber.uprootAll()

    @Test
    fun iptvYoutubeAndWebAreNotCacheable() {
        val kinds = listOf("video/mp4", "image/png", "video/iptv", "youtube/video", "youtube/stream", "web/page")
        // Only the plain video and image types are cacheable; IPTV, both YouTube kinds and web
        // pages are not.
        assertEquals(listOf(true, true, false, false, false, false), kinds.map { mediaIsCashable(media(1, it)) })
    }

    @Test
    fun youtubeLinksThatCannotBeResolvedStayNull() {
        // no video id: the lookup fails on every try and gives up
        val noId = media(1, "youtube/video").copy(downloadUrl = "https://www.youtube.com/watch")
        noId.setYutubeLink()
        // The call returns without throwing and leaves the link unset.
        assertNull(noId.youTubeLink)
        // a live video has no stream that the policy can select
        val live = media(2, "youtube/video").copy(downloadUrl = "https://www.youtube.com/watch?v=liveNews1")
        live.setYutubeLink()
        assertNull(live.youTubeLink)
        assertNull(live.youTubeAudioLink)
    }

    @Test
    fun countsCacheableMediaNotYetCached() {
        val profile = ProfileConfigImpl("SMB", tmp.newFolder("p").path, tmp.newFolder("c").path, emptyMap())
        val config = object : RootConfig {
            override val branch get() = TODO()
            override val profile: ProfileConfig = profile
            override val statsManager get() = TODO()
            override suspend fun load() {}
        }
        val cached = media(1, "image/png", "5d41402abc4b2a76b9719d911017c592")
        File(profile.mediaPath(cached)).apply { parentFile!!.mkdirs(); writeText("hello") }
        val list = listOf(cached, media(2, "video/mp4"), media(3, "image/jpeg"), media(4, "video/iptv"),
            media(5, "youtube/video"), media(6, "web/page"))
        // Of the six, media 1 is already cached and 4 to 6 are not cacheable, which leaves 2 and
        // 3: a count of 2.
        assertEquals(2, countCachableMedia(list, config))
        assertEquals(0, countCachableMedia(listOf(), config))
    }
}
