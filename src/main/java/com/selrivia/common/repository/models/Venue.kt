/*
 * Maps a venue's JSON: title, description, id, optional default preview and thumbnail URLs, and a
 * playlist.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

/**
 * playlist is a nullable var, so it can be replaced after the object is built.
 */
data class Venue(
    @SerializedName("def_preview_url")      val defPreviewUrl : String?,
    @SerializedName("def_thumbnail_url")    val defThumbnailUrl : String?,
    @SerializedName("description")          val description : String,
    @SerializedName("id")                   val id : Long,
    @SerializedName("playlist")             var playlist : PlayList?,
    @SerializedName("title")                val title : String
)
