/*
 * Tests DayStage, a weekly point made of a Calendar day-of-week constant, an hour, a minute and an
 * optional id list. from parses "Day-HH:MM" text. Stages sort by day, then hour, then minute.
 * delayFromMoment gives the milliseconds from a Calendar moment to the stage's next occurrence.
 * findStage returns the stage in force at a given point together with the one after it, wrapping
 * around the week.
 */
package com.selrivia.common.repository

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DayStageTest {
    private fun st(day: Int, hour: Int, minute: Int) = DayStage(day, hour, minute)

    /** 2024-01-01 is a Monday, so day n of that week is January n + (DAY_OF_WEEK - 2). */
    private fun moment(dayOfWeek: Int, hour: Int, minute: Int): Calendar = Calendar.getInstance().apply {
        // clear() drops every field of the current time, so seconds and milliseconds are 0 and
        // each delay comes out in whole minutes.
        clear()
        set(2024, Calendar.JANUARY, if (dayOfWeek == Calendar.SUNDAY) 7 else dayOfWeek - 1, hour, minute)
    }

    @Test
    fun fromParsesDayNameCaseInsensitivelyAndTime() {
        val ids = arrayListOf(4L, 5L)
        // Mixed case and upper case day names both parse, and "23:05" gives minute 5.
        assertEquals(DayStage(Calendar.MONDAY, 9, 30, ids), DayStage.from("Monday-09:30", ids))
        assertEquals(st(Calendar.FRIDAY, 23, 5), DayStage.from("FRIDAY-23:05"))
    }

    @Test
    fun fromTurnsUnknownDayIntoSunday() {
        // A day name that is not recognised becomes Sunday rather than an error.
        assertEquals(st(Calendar.SUNDAY, 10, 0), DayStage.from("Funday-10:00"))
    }

    @Test
    fun fromThrowsOnMalformedText() {
        // Text without a "-" time part throws, and "9h" fails as a number.
        assertThrows(Exception::class.java) { DayStage.from("Monday") }
        assertThrows(NumberFormatException::class.java) { DayStage.from("Monday-9h:30") }
    }

    @Test
    fun sortsByDayThenHourThenMinute() {
        // The three day 2 entries differ only in time, which shows hour ordering before minute.
        // Day 1 23:59 still sorts before day 2 9:05, so day ordering comes first.
        val sorted = arrayListOf(st(3, 8, 0), st(2, 23, 59), st(2, 9, 30), st(2, 9, 5), st(1, 23, 59)).sorted()
        assertEquals(listOf(st(1, 23, 59), st(2, 9, 5), st(2, 9, 30), st(2, 23, 59), st(3, 8, 0)), sorted)
        // Two equal stages compare as 0.
        assertEquals(0, st(4, 12, 0).compareTo(st(4, 12, 0)))
    }

    @Test
    fun delayToALaterTimeTheSameDay() {
        // Monday 10:15 -> Monday 18:45 is 8 h 30 min
        assertEquals(510 * 60_000L, st(Calendar.MONDAY, 18, 45).delayFromMoment(moment(Calendar.MONDAY, 10, 15)))
    }

    @Test
    fun delayToAnotherDayCountsTheDaysBetweenAcrossTheWeekEnd() {
        // Monday 22:10 -> Wednesday 06:00 is 1 day 7 h 50 min
        assertEquals(1910 * 60_000L, st(Calendar.WEDNESDAY, 6, 0).delayFromMoment(moment(Calendar.MONDAY, 22, 10)))
        // Saturday 23:00 -> Monday 06:00 is 1 day 7 h
        assertEquals(1860 * 60_000L, st(Calendar.MONDAY, 6, 0).delayFromMoment(moment(Calendar.SATURDAY, 23, 0)))
    }

    @Test
    fun delayToATimeThatHasPassedTodayCountsAsNextWeek() {
        // Monday 10:30 -> next Monday 09:00 is 6 days 22 h 30 min
        assertEquals((6 * 1440 + 1350) * 60_000L, st(Calendar.MONDAY, 9, 0).delayFromMoment(moment(Calendar.MONDAY, 10, 30)))
    }

    /**
     * Three stages kept in week order: Monday 9:00, Wednesday 12:00 and Friday 18:00.
     */
    private val week = arrayListOf(st(Calendar.MONDAY, 9, 0), st(Calendar.WEDNESDAY, 12, 0), st(Calendar.FRIDAY, 18, 0))

    @Test
    fun findStageGivesTheStageInForceAndTheNextOne() {
        // Wednesday 15:00 is after Wednesday 12:00 and before Friday 18:00.
        assertEquals(week[1] to week[2], DayStage.findStage(week, st(Calendar.WEDNESDAY, 15, 0)))
    }

    @Test
    fun beforeTheFirstStageTheWeeksLastStageIsInForce() {
        // Calendar.SUNDAY is 1, the lowest day, so Sunday 10:00 comes before Monday's stage and
        // the previous week's Friday stage is in force.
        assertEquals(week[2] to week[0], DayStage.findStage(week, st(Calendar.SUNDAY, 10, 0)))
    }

    @Test
    fun afterTheLastStageItStaysInForceAndTheFirstIsNext() {
        // Saturday 10:00 is after Friday 18:00, so Friday stays in force and the next stage wraps
        // to Monday.
        assertEquals(week[2] to week[0], DayStage.findStage(week, st(Calendar.SATURDAY, 10, 0)))
    }
}
