/*
 * One dated timeline stage: a date string, an optional "day" value, and the media ids it lists.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class TimelineStage(
    @SerializedName("date")         val date: String,
    @SerializedName("day")          val dayAndTime: String?,
    @SerializedName("ids")          val mediaIds: ArrayList<Long>
)
