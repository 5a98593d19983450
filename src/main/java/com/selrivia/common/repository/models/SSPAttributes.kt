/*
 * Holds two URL strings that Gson maps from the JSON keys slurp_url and spit_url.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class SSPAttributes(
    @SerializedName("slurp_url") val slurpUrl: String,

    @SerializedName("spit_url") val spitUrl: String
)
