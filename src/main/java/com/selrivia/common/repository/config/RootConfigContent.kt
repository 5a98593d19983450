package com.selrivia.common.repository.config

import com.google.gson.annotations.SerializedName

/**
 * Parsed from config.json. The branch value must equal the name of one of the known branches.
 */
data class RootConfigContent(
    @SerializedName("branch") val branch: String
)
