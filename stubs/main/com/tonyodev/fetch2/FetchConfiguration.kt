// Stand-in for the Fetch2 download library (com.tonyodev.fetch2), which no registry here serves:
// the settings a Fetch instance is built from.
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import okhttp3.OkHttpClient

class FetchConfiguration private constructor(
    val context: Context,
    /** Least time between two onProgress calls for one download. */
    val progressReportingIntervalMillis: Long,
    val httpDownloader: OkHttpDownloader,
    /** Compare the finished file's md5 with the request's content-md5 header. */
    val hashCheckEnabled: Boolean,
    /** How many times a failed download is tried again before onError. */
    val autoRetryMaxAttempts: Int,
    /** Kept for the caller; this stand-in does not watch the network. */
    val retryOnNetworkGain: Boolean,
) {
    class Builder(private val context: Context) {
        private var progressInterval = 2_000L
        private var downloader: OkHttpDownloader? = null
        private var hashCheck = false
        private var retries = 0
        private var retryOnNetworkGain = false

        fun setProgressReportingInterval(intervalMillis: Long) = apply {
            require(intervalMillis >= 0) { "interval must not be negative" }
            progressInterval = intervalMillis
        }

        fun setHttpDownloader(downloader: OkHttpDownloader) = apply { this.downloader = downloader }

        fun enableHashCheck(enabled: Boolean) = apply { hashCheck = enabled }

        fun setAutoRetryMaxAttempts(attempts: Int) = apply {
            require(attempts >= 0) { "attempts must not be negative" }
            retries = attempts
        }

        fun enableRetryOnNetworkGain(enabled: Boolean) = apply { retryOnNetworkGain = enabled }

        fun build(): FetchConfiguration = FetchConfiguration(
            context,
            progressInterval,
            downloader ?: OkHttpDownloader(OkHttpClient()),
            hashCheck,
            retries,
            retryOnNetworkGain,
        )
    }
}
