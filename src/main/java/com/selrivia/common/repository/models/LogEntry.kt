/*
 * Gson model of one log line, defaulting level to info.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName
import kotlin.math.roundToLong

data class LogEntry(
    @SerializedName("type") val level:String = "info",
    @SerializedName("message") val msg:String,
    @SerializedName("ts") val stamp:Long = System.currentTimeMillis().toDouble()
        .div(1000.toDouble()).roundToLong()
)
