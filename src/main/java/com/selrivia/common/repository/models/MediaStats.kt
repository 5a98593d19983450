/*
 * Playback statistics for one media item, mapped by Gson; downloaded defaults to the creation time
 * in milliseconds and started stays -1 until it is set.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class MediaStats(
    @SerializedName("id")
    val id: Long,
    @SerializedName("duration_ms")
    var durationMs: Long,
    @SerializedName("downloaded")
    val downloaded: Long = System.currentTimeMillis(),
    @SerializedName("started")
    var started: Long = -1,
    @SerializedName("shows")
    var shows: Long = 0,
)
