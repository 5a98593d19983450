/*
 * Checks which stream URIs StreamSelectionPolicy.select takes from a StreamInfo, given a
 * resolution range and a quality choice. info() sets the base through a system property and
 * fetches the same video each time. uri() builds an expected URI under that base for video vid1.
 * Each test compares the returned StreamSelection of a video URI and an audio URI, or null when no
 * stream fits the range.
 */
package com.selrivia.common.pipe.models

import android.net.Uri
import com.selrivia.common.pipe.models.VideoQuality.BEST_QUALITY
import com.selrivia.common.pipe.models.VideoQuality.WORST_QUALITY
import com.selrivia.common.pipe.models.VideoResolution.RES_1080P
import com.selrivia.common.pipe.models.VideoResolution.RES_144P
import com.selrivia.common.pipe.models.VideoResolution.RES_240P
import com.selrivia.common.pipe.models.VideoResolution.RES_360P
import com.selrivia.common.pipe.models.VideoResolution.RES_720P
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.schabi.newpipe.extractor.stream.StreamInfo

/** The NewPipe stand-in answers muxed 144p/360p/720p, video-only 1080p/1440p and audio 48/128/160 kbit/s. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class StreamSelectionPolicyTest {
    private val base = "http://127.0.0.1:9/yt/"
    private fun info(): StreamInfo {
        // The property is set before every getInfo call, so the base is in place whichever test
        // runs first.
        System.setProperty(StreamInfo.BASE_PROPERTY, base)
        return StreamInfo.getInfo("https://www.youtube.com/watch?v=vid1")
    }
    private fun uri(name: String) = Uri.parse("${base}vid1/$name")

    @Test
    fun bestPicksTheHighestWithinTheRangeAndPairsVideoOnlyWithTheBestAudio() {
        // With 1080p on top and BEST_QUALITY, the video-only 1080p stream beats muxed 720p. It is
        // paired with audio-160, the highest of the 48, 128 and 160 kbit/s streams.
        val pick = StreamSelectionPolicy(true, RES_1080P, RES_144P, BEST_QUALITY).select(info())
        assertEquals(StreamSelectionPolicy.StreamSelection(uri("1080p.mp4"), uri("audio-160.m4a")), pick)
    }

    @Test
    fun bestBelowTheVideoOnlyStreamsPicksAMuxedStreamWithoutAudio() {
        // A 720p cap leaves only muxed streams, which carry their own sound, so the audio URI is
        // null.
        val pick = StreamSelectionPolicy(true, RES_720P, RES_144P, BEST_QUALITY).select(info())
        assertEquals(StreamSelectionPolicy.StreamSelection(uri("720p.mp4"), null), pick)
    }

    @Test
    fun worstPicksTheLowestWithinTheRange() {
        // A 360p floor rules out 144p, and WORST_QUALITY then takes the lowest stream left, 360p.
        val pick = StreamSelectionPolicy(false, RES_1080P, RES_360P, WORST_QUALITY).select(info())
        assertEquals(StreamSelectionPolicy.StreamSelection(uri("360p.mp4"), null), pick)
    }

    @Test
    fun noStreamInTheRangeGivesNull() {
        // A range of only 240p matches none of 144p, 360p, 720p, 1080p or 1440p.
        assertNull(StreamSelectionPolicy(true, RES_240P, RES_240P, BEST_QUALITY).select(info()))
    }
}
