/*
 * Holds the Gson-mapped block read from the "sniffer" key of SettingsArguments; port stays a
 * String and rssi a Double as received.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class SnifferAttributes(
    @SerializedName("buffer_interval") val bufferInterval: Long,
    @SerializedName("host") val host: String,
    @SerializedName("port") val port: String,
    @SerializedName("rssi") val rssi: Double,
    @SerializedName("work_time") val workTime: String
)
