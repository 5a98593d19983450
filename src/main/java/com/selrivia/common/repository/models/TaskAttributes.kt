/*
 * Holds a task's name and its arguments as a Gson JsonObject tree rather than a typed class.
 */
package com.selrivia.common.repository.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class TaskAttributes(
    @SerializedName("name")         val name: String,
    @SerializedName("arguments")    val arguments: JsonObject
)
