/*
 * Tests AppStats: each one-time flag setter, the cap of fifty on run sessions and on content
 * sessions (the oldest is dropped), and that starting content closes the previous content session.
 */
package com.selrivia.common.repository.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStatsTest {
    @Test
    fun oneTimeFlagsReturnTrueOnlyOnce() {
        val stats = AppStats()
        val setters = mapOf<String, () -> Boolean>(
            "intro" to stats::setIntroIsShown, "demo shown" to stats::setDemoVideoIsShown,
            "demo chosen" to stats::setDemoVideoIsChosen, "cms redirect" to stats::setCmsRedirectIsDone,
            "signup" to stats::setSignupIsCompleted,
        )
        // Each setter returns true on the first call and false on the second, since the flag is
        // already set.
        setters.forEach { (name, set) -> assertTrue(name, set()); assertFalse(name, set()) }
        // After the five setters the stats equal a fresh instance with no sessions and all five
        // flags set.
        assertEquals(AppStats(arrayListOf(), true, true, true, true, true), stats)
    }

    @Test
    fun runSessionsAreCappedAtFiftyDroppingTheOldest() {
        val stats = AppStats()
        repeat(50) { stats.appStarted() }
        val second = stats.runSessions[1]
        // The 51st start drops the oldest session: the count stays 50 and what was at index 1
        // moves to index 0.
        stats.appStarted()
        assertEquals(50, stats.runs)
        assertSame(second, stats.runSessions[0])
    }

    @Test
    fun contentSessionsAreCappedAtFiftyDroppingTheOldest() {
        val stats = AppStats().apply { appStarted() }
        (1L..51L).forEach { stats.contentIsStarted(it, "playlist") }
        val sessions = stats.runSessions.last().contentSessions
        assertEquals(50, sessions.size)
        // Ids 1 to 51 were started; the cap removes id 1 and keeps 2 to 51 in order.
        assertEquals((2L..51L).toList(), sessions.map { it.contentId })
    }

    @Test
    fun startingContentTerminatesThePreviousContentSession() {
        val stats = AppStats().apply { appStarted() }
        stats.contentIsStarted(1, "playlist")
        stats.contentIsStarted(2, "mediaplan")
        val (first, second) = stats.runSessions.last().contentSessions
        // A finished value of -1 marks a session still open, so the first got an end time when the
        // second started.
        assertNotEquals(-1L, first.finished)
        assertEquals(-1L, second.finished)
    }
}
