package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

/**
 * JSON key "timeline" maps to schedule; every field is nullable, so absent keys become null.
 */
data class Timeline(
    @SerializedName("playlist")         val playlist: PlayList?,
    @SerializedName("media")            val media: ArrayList<Media>?,
    @SerializedName("timeline")         val schedule: ArrayList<TimelineStage>?,
    @SerializedName("media_id")         val mediaId: Long?,
    @SerializedName("media_type")       val mediaType: String?
)
