package com.selrivia.common.repository.api

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Buffer

import timber.log.Timber

/**
 * Logs each request and response through Timber, masking the Authorization header and the
 * credentials that a response body carries.
 */
internal class TimberLoggingInterceptor : Interceptor {


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()
        val startNs = System.nanoTime()
        var response = chain.proceed(request)
        val responseBody = response.body

        //save rawResponse
        val string = response.body!!.string()
        // A response body can be read only once, so it is buffered into a string and a new body
        // with the same content type is handed back.
        val newBody = ResponseBody.create(responseBody?.contentType(), string.toByteArray())

        response.newBuilder().body(newBody).build().let { response = it }

        val httpLog = StringBuilder()
        // The log holds method, URL, request headers and the response body with its credentials
        // masked, but not the request body.
        httpLog.append("Httplog:--> ${request.method} ${request.url}")
                .append("\n")
                .apply {
                    val headers = request.headers
                    val count = headers.size
                    if (count > 0) {
                        for (i in 0 until count) {
                            val name = headers.name(i)
                            // keep credentials out of the log
                            val value = if (name.equals("Authorization", ignoreCase = true)) "***" else headers.value(i)
                            append("$name : $value")
                                    .append("\n")
                        }
                    }
                }
                .append("<-- ${string.replace(CREDENTIALS, "$1***")}")
        Timber.i(httpLog.toString())

        //save timeLine separately
        if (string.startsWith("{\"media")) {
            Timber.i("timeline response:$string")
        }

        return response
    }

    companion object {
        // the values of the token and key fields of the oauth/token and registration answers
        private val CREDENTIALS = Regex("(\"(?:access_token|secret_key)\"\\s*:\\s*\")[^\"]*")

        private fun bodyToString(request: Request): String {
            return try {
                val copy = request.newBuilder().build()
                val buffer = Buffer()
                copy.body?.writeTo(buffer)
                buffer.readUtf8()
            } catch (e: IOException) {
                "did not work"
            }

        }
    }


}
