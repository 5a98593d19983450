/*
 * Holds the request body for a password-grant token request, with every field defaulted and mapped
 * to a snake_case key.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class AuthRequest(
        @SerializedName("grant_type")
        val grantType: String = "password",
        @SerializedName("secret_key")
        val secretKey: String = "SECRET_KEY_PLACEHOLDER",
        @SerializedName("uuid")
        val uuid: String = "UUID_PLACEHOLDER"
)
