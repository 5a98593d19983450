/*
 * Checks MediaScheduler.calcMomentListAndChangeDelay on a timeline of three media and two stages
 * listed out of week order. For a given Date it returns the media of the stage in force, in that
 * stage's id order, together with the milliseconds until the next stage begins. The tests use
 * fixed January 2024 dates, so each delay can be checked as a whole number of minutes.
 */
package com.selrivia.common.repository

import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.Timeline
import com.selrivia.common.repository.models.TimelineStage
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

class MediaSchedulerTest {
    /**
     * Media n has id n and tag n, a 5 s duration and URLs ending in its id.
     */
    private fun media(id: Long) = Media(null, "image/png", null, "", "http://127.0.0.1:9/m$id.png", 5.0, "m$id.png", 0,
        null, null, id, 5.0, null, "m$id", null, null, arrayListOf(), null, null, "media", "http://127.0.0.1:9/m$id.png", null, id)

    private val m = listOf(media(1), media(2), media(3))
    /**
     * The Wednesday stage is listed before the Monday stage, and it names id 99, which no media in
     * the list has.
     */
    private val timeline = Timeline(null, ArrayList(m), arrayListOf(
        TimelineStage("", "Wednesday-18:30", arrayListOf(3L, 99L)),
        TimelineStage("", "Monday-09:00", arrayListOf(2L, 1L)),
    ), 7L, "contentplan")

    /** 2024-01-02 is a Tuesday. */
    private fun at(date: Int, hour: Int, minute: Int) =
        Calendar.getInstance().apply { clear(); set(2024, Calendar.JANUARY, date, hour, minute) }.time

    @Test
    fun picksTheMediaOfTheStageInForceAndTheDelayToTheNextStage() {
        // Tuesday 10:00: Monday 09:00 is in force, Wednesday 18:30 is next
        val (list, delay) = MediaScheduler.calcMomentListAndChangeDelay(timeline, at(2, 10, 0))
        // The list follows the stage's id order 2, 1, not the media list order.
        assertEquals(listOf(m[1], m[0]), list)
        // Tuesday 10:00 to Wednesday 18:30 is 32 h 30 min.
        assertEquals((32 * 60 + 30) * 60_000L, delay)
    }

    @Test
    fun idsMissingFromTheMediaListFallBackToTheFirstMedia() {
        // Thursday 08:00: Wednesday 18:30 is in force, its id 99 is unknown; Monday 09:00 is 4 days 1 h on
        val (list, delay) = MediaScheduler.calcMomentListAndChangeDelay(timeline, at(4, 8, 0))
        // The unknown id 99 becomes m[0] instead of being dropped, so the list keeps two entries.
        assertEquals(listOf(m[2], m[0]), list)
        // The gap of 4 days 1 h is 97 h.
        assertEquals(97 * 60 * 60_000L, delay)
    }
}
