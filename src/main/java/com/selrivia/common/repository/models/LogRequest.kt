/*
 * Wraps LogEntry items as a Gson payload under the logs key.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class LogRequest(
    @SerializedName("logs") val items:ArrayList<LogEntry>
)
