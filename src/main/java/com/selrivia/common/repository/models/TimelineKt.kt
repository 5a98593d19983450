@file:JvmName("TimelineKt")

package com.selrivia.common.repository.models

import com.selrivia.common.repository.models.fake.fakeYouMedia2

/**
 * The getter builds a new Timeline on every access. The stage lists media id 1, and mediaId is
 * 100002.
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
