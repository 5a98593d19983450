/*
 * Records one app session: its start time, its finish time (-1 until terminate) and the content
 * sessions opened in it, oldest first.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class AppSessionStats(
    @SerializedName("started")
    val started: Long = System.currentTimeMillis(),
    @SerializedName("finished")
    var finished: Long = -1,
    @SerializedName("content_sessions")
    val contentSessions: ArrayList<ContentSessionStats> = arrayListOf()
) {
    fun terminate() {
        // Only the last content session is terminated, since each new one is appended at the end.
        contentSessions.lastOrNull()?.terminate()
        finished = System.currentTimeMillis()
    }

    fun contentIsStarted(contentId: Long, contentType: String) {
        contentSessions.add(ContentSessionStats(contentId, contentType))
        // Keeps at most MAX_CONTENT_SESSION_STATS content sessions. The next add evicts the oldest.
        if (contentSessions.size>MAX_CONTENT_SESSION_STATS) {
            contentSessions.removeAt(0)
        }
    }
}
