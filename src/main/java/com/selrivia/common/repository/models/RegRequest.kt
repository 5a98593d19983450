/*
 * Request body mapped by Gson, where os_type defaults to android and uuid to one fixed string.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class RegRequest(
    @SerializedName("os_type")
    val osType: String = "android",
    @SerializedName("uuid")
    val uuid: String = "a0d1c6f7-fda6-4de6-9833-8ac894b90811"
)
