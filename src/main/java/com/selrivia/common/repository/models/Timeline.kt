/*
 * Models a timeline JSON: an optional playlist, a media list, dated stages of media ids, and a
 * media id and type; every field is nullable.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName
import com.selrivia.common.repository.models.fake.fakeYouMedia2

data class Timeline(
    @SerializedName("playlist")         val playlist: PlayList?,
    @SerializedName("media")            val media: ArrayList<Media>?,
    @SerializedName("timeline")         val schedule: ArrayList<TimelineStage>?,
    @SerializedName("media_id")         val mediaId: Long?,
    @SerializedName("media_type")       val mediaType: String?
)

/**
 * Sample timeline that the getter rebuilds on each access, with one stage listing media id 1.
 */
val faketimeline get() = Timeline(
    playlist = null,
    media = arrayListOf(fakeYouMedia2),
    schedule = arrayListOf(
        TimelineStage(
            date = "12.09.2021",
            dayAndTime = null,
            mediaIds = arrayListOf(1L)
        )
    ),
    mediaId = 10_00_02L,
    mediaType = "playlist"
)
