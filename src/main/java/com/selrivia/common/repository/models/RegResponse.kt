package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

/**
 * Registration response
 * */
data class RegResponse(
    @SerializedName("id")
    val id: Int = 0,

    @SerializedName(value = "identifier")
    val identifier: String = "",

    @SerializedName(value = "uuid")
    var uuid: String = "",

    @SerializedName(value = "secret_key")
    var secretKey: String = "",

    @SerializedName(value = "code")
    val code: String = "",

    )
