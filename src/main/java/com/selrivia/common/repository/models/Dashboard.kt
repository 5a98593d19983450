/*
 * Gson model for a dashboard payload, mapping snake_case JSON keys to fields; venues holds a list
 * of Venue objects.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class Dashboard(
    @SerializedName("def_preview_url") val defPreviewUrl:String?,
    @SerializedName("def_thumbnail_url") val defThumbnailUrl:String?,
    @SerializedName("description") val description:String,
    @SerializedName("title") val title: String?,
    @SerializedName("venues") val venues: ArrayList<Venue>)
