/*
 * Gson model of instance state under snake_case JSON keys; every field has a default, so
 * InstanceState() gives display on, media id 0, timeline media type and one ModuleDetails().
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class InstanceState(
    @SerializedName("cert") val cert: String = "release",
    @SerializedName("display") val displayIsON:Boolean = true,
    @SerializedName("mac") val mac: String = "ignored",
    @SerializedName("media_id") val mediaId: Long = 0L,
    @SerializedName("media_type") val mediaType: String = "timeline",
    @SerializedName("modules") val modules:ArrayList<ModuleDetails> = arrayListOf(ModuleDetails()),
    @SerializedName("preset_playlist") val presetPlaylist:String? = null,
    @SerializedName("preset_playlist_id") val presetPlaylistId:Long? = null,
    @SerializedName("venue_id") val venueId: Long? = null
)
