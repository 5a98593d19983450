/*
 * Holds the integer "status" field of a JSON response.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class StatusResponse(
    @SerializedName("status") val status: Int
)
