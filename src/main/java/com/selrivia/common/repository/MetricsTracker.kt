/*
 * One method per tracked app, sign-up, dashboard or media event; some take a content or media id,
 * or a duration in milliseconds.
 */
package com.selrivia.common.repository

interface MetricsTracker {
    fun trackDashboardLaunch()
    fun trackShowVideo()
    fun trackChooseVideo()
    fun trackContentIsStarted(contentId: Long, contentType: String)
    fun trackMediaIsDownloaded(mediaId: Long, durationMs: Long)
    fun trackMediaIsShown(mediaId: Long)
    fun trackAppLaunch()
    fun trackCMSTransition()
    fun trackAppTermination()
    fun trackSignUpCompleted()
}
