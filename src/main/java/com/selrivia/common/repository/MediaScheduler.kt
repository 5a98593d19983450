/*
 * Picks the media of the weekly stage in force at a moment, and the delay until the next stage
 * starts. The sorted DayStage list stays in this singleton between calls. It is rebuilt only when
 * a timeline unequal to the last one is passed. DayStage.findStage gives the current and next
 * stage, and the next stage's delayFromMoment gives the wait in milliseconds.
 */
package com.selrivia.common.repository

import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.Timeline

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * return a freshly formed list of media and delay before next update
 */
object MediaScheduler {

    private var _timeline: Timeline? = null
    private var _stages: ArrayList<DayStage> = arrayListOf()
    private var _targetStage: DayStage? = null

    fun calcMomentListAndChangeDelay(timeline: Timeline, moment: Date = Calendar.getInstance().time) : Pair<List<Media>, Long> {
        // prepare date
        val _date = Calendar.getInstance()
        _date.time = moment

        // generate stages
        if (_timeline != timeline) {
            _timeline = timeline
            _stages.clear()
            timeline.schedule!!.forEach {
                _stages.add(DayStage.from(it.dayAndTime!!, it.mediaIds))
            }
            _stages.sort()
        }

        val currentAndNext = DayStage.findStage(_stages, DayStage.from(_date))

        // An id not found in timeline.media falls back to its first media. A stage with null ids
        // yields an empty list.
        val list = currentAndNext.first.ids?.map { id ->
            timeline.media?.firstOrNull { it.id == id } ?: timeline.media?.get(0)!!
        } ?: listOf()

        _targetStage = currentAndNext.first

        return list to currentAndNext.second.delayFromMoment(_date)
    }
}
