/*
 * Tracks one content session and the media loaded in it, keyed by media id. A media id must first
 * be recorded by mediaIsDownloaded; mediaIsShown ignores any id not yet recorded.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class ContentSessionStats(
        @SerializedName("content_id")
        val contentId: Long,
        @SerializedName("content_type")
        val contentType: String,
        @SerializedName("started")
        val started: Long = System.currentTimeMillis(),
        // -1 until the session is terminated
        @SerializedName("finished")
        var finished: Long = -1L,
        @SerializedName("media")
        val media: ArrayList<MediaStats> = ArrayList()
) {

        /**
         * A second call overwrites the finish time with the current clock.
         */
        fun terminate() {
                finished = System.currentTimeMillis()
        }

        fun mediaIsDownloaded(mediaId: Long, durationMs: Long) {
                val stat = media.firstOrNull { it.id == mediaId }
                // A repeated id is ignored, so the first duration reported for it is kept.
                if (stat == null)
                        media.add(MediaStats(mediaId, durationMs))
        }

        fun mediaIsShown(mediaId: Long) {
                val stat = media.firstOrNull { it.id == mediaId }
                if (stat != null) {
                        stat.shows = stat.shows + 1
                        // Sets the start time only on the first show while it is still -1; later
                        // shows just raise the count.
                        if (stat.started == -1L)
                                stat.started = System.currentTimeMillis()
                }
        }
}
