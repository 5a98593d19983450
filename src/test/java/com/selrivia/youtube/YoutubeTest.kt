/*
 * Tests getYoutubeVideoId. The id comes from the v parameter of watch addresses, the path of
 * youtu.be, or the second segment of embed, live and shorts paths. Addresses without an id throw
 * IllegalArgumentException.
 */
package com.selrivia.youtube

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class YoutubeTest {
    @Test
    fun watchAddressTakesVAmongOtherParameters() {
        // v is found among other parameters; the id keeps its underscore and dash, and the
        // following &t is left out.
        assertEquals("abc_DEF-12", "https://www.youtube.com/watch?feature=share&v=abc_DEF-12&t=30".getYoutubeVideoId())
    }

    @Test
    fun shortAddressTakesThePath() {
        assertEquals("xyz123", "https://youtu.be/xyz123?t=5".getYoutubeVideoId())
    }

    @Test
    fun embedLiveAndShortsPathsTakeTheSecondSegment() {
        assertEquals("emb1", "https://www.youtube.com/embed/emb1".getYoutubeVideoId())
        // Works without a scheme and drops the query after the id.
        assertEquals("liv1", "youtube.com/live/liv1?si=x".getYoutubeVideoId())
        assertEquals("sho1", "https://m.youtube.com/shorts/sho1".getYoutubeVideoId())
    }

    @Test
    fun addressWithoutAnIdThrows() {
        listOf("https://www.youtube.com/watch?list=PL1", "https://youtu.be/", "https://www.youtube.com/embed/")
            .forEach { assertThrows(it, IllegalArgumentException::class.java) { it.getYoutubeVideoId() } }
    }
}
