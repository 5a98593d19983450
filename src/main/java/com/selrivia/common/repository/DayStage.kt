package com.selrivia.common.repository

import java.util.Calendar
import java.util.Locale

import kotlin.collections.ArrayList

data class DayStage(val day: Int, val hour: Int, val minute: Int, val ids: ArrayList<Long>? = null) : Comparable<DayStage> {

    override fun compareTo(other: DayStage): Int {
        // Orders by day, then hour, then minute, since minutes never reach 1000: Monday 09:30
        // gives 209030.
        return getHash() - other.getHash()
    }

    // return delay in ms before media start
    fun delayFromMoment(moment: Calendar) : Long {
        val _day = moment[Calendar.DAY_OF_WEEK]
        val _hour = moment[Calendar.HOUR_OF_DAY]
        val _minute = moment[Calendar.MINUTE]

        val _delay =
            if (day != _day || hour * 60 + minute <= _hour * 60 + _minute)
                ((day - _day + 6) % 7) * 24 + 24 - _hour + hour
            else
                hour - _hour

        // Another day counts the whole days between, and a time today that has passed is next
        // week's: from Monday 22:10 to Wednesday 06:00 is (1*24+24-22+6)*60-10 = 1910 minutes.
        return (_delay*60 - _minute + minute) * 60 * 1000L
    }

    private fun getHash() : Int {
        return day * 100000 + hour * 1000 + minute
    }

    companion object {
        fun from(weekMoment: String, ids: ArrayList<Long>? = null) : DayStage {
            // "Monday-09:30" splits into [Monday, 09, 30]; fewer parts or non-numeric time throws.
            val parsed : List<String> = weekMoment.split("-", ":")
            val _day : String = parsed[0]
            val _hour : String  = parsed[1]
            val _minute : String = parsed[2]

            // Numbers follow Calendar.DAY_OF_WEEK; unknown names become Sunday.
            val day = when (_day.toLowerCase(Locale.ROOT)) {
                "sunday" -> 1
                "monday" -> 2
                "tuesday" -> 3
                "wednesday" -> 4
                "thursday" -> 5
                "friday" -> 6
                "saturday" -> 7
                else -> 1
            }

            return DayStage(day, _hour.toInt(), _minute.toInt(), ids)
        }

        fun from(date: Calendar) : DayStage {
            return DayStage(date[Calendar.DAY_OF_WEEK],
                    date[Calendar.HOUR_OF_DAY],
                    date[Calendar.MINUTE])
        }

        fun findStage(stages: ArrayList<DayStage>, target: DayStage) : Pair<DayStage, DayStage> {
            var _next = stages[0]
            var _current: DayStage
            var i = 1
            // Needs a non-empty list sorted ascending; stops at the first stage after target.
            while (i < stages.size && _next <= target)
                _next = stages[i++]
            // past the week's last stage: it stays in force until the first one
            if (_next <= target) return _next to stages[0]
            // previous stage, wrapping around to the last one
            val _beforeIndex = stages.indexOf(_next) - 1
            _current = if (_beforeIndex >= 0) stages[_beforeIndex] else stages.last()
            return _current to _next
        }
    }
}
