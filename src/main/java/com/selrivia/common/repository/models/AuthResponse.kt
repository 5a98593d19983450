/*
 * Holds a token response mapped by Gson with a Bearer type and public scope by default;
 * accessToken is its only mutable field.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class AuthResponse(
        @SerializedName("access_token")
        var accessToken: String = "",
        @SerializedName("token_type")
        val tokenType: String = "Bearer",
        @SerializedName("scope")
        val scope: String = "public",
        @SerializedName("created_at")
        val createdAt: Int = 1621418295
)
