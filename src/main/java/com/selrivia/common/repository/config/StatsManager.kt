/*
 * Declares usage tracking: calls record app start and end, shown or downloaded media, started
 * content and the intro, demo video, signup and redirect steps, and the properties expose the
 * collected AppStats.
 */
package com.selrivia.common.repository.config

import com.selrivia.common.repository.models.AppStats

interface StatsManager {
    fun appStarted()
    fun appTerminate()
    fun mediaIsShown(mediaId: Long)
    fun mediaIsDownloaded(mediaId: Long, durationMs: Long)
    fun contentIsStarted(contentId: Long, contentType: String)
    fun setIntroIsShown(): Boolean
    fun setDemoVideoIsShown(): Boolean
    fun setDemoVideoIsChosen(): Boolean
    fun setSignupIsCompleted(): Boolean
    fun setCmsRedirectIsDone(): Boolean
    val statsState: String
    val statsChanged: Long
    val stats: AppStats
}
