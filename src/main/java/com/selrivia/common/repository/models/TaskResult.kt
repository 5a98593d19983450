/*
 * Wraps a task's result text, which defaults to an empty string.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class TaskResult(
    @SerializedName("result") val result: String = ""
)
