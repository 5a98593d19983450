package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * createdAt and updatedAt may be null. media is a mutable ArrayList, so anyone holding it sees
 * edits.
 */
data class PlayList(
    @SerializedName("created_at")
    val createdAt: String?,
    @SerializedName("id")
    val id: Int,
    @SerializedName("media")
    val media: ArrayList<Media>,
    @SerializedName("name")
    val name: String,
    @SerializedName("state")
    val state: String,
    @SerializedName("updated_at")
    val updatedAt: String?
)
