/*
 * Ping reply mapped by Gson, where status and time are both strings.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class PingResponse(
    @SerializedName("status") val status: String,
    @SerializedName("time") val time: String
)
