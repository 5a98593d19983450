package com.selrivia.common.repository

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets what every API request carries. It runs before the loggers, so they log the request as it
 * is sent.
 */
class RepositoryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .header("User-Agent", USER_AGENT)
            .build()
        return chain.proceed(request)
    }

    companion object {
        const val USER_AGENT = "selrivia-android-tv/2.1.13"
    }
}
