package com.selrivia.common.repository.config

import com.google.gson.annotations.SerializedName

/**
 * Parsed from config.json. The branch value must equal the name of one of the known branches. The
 * addresses, when given, replace that branch's web, API and socket addresses.
 */
data class RootConfigContent(
    @SerializedName("branch") val branch: String,
    @SerializedName("web_url") val webUrl: String? = null,
    @SerializedName("api_url") val apiUrl: String? = null,
    @SerializedName("ws_url") val wsUrl: String? = null
)
