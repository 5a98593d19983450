/*
 * Maps a task's JSON: a numeric id, a type string defaulting to "task", and mutable attributes.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class Task(
    @SerializedName("id")       val id: Long = 0L,
    @SerializedName("type")     val type: String = "task",
    @SerializedName("attributes") var attributes: TaskAttributes
)
