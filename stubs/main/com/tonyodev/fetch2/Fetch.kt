// Stand-in for the Fetch2 download library (com.tonyodev.fetch2), which no registry here serves:
// downloads queued requests one at a time over HTTP with the configured OkHttp client, retries
// failures, optionally checks the file's md5, and reports to listeners on the Android main thread.
package com.tonyodev.fetch2

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Keeps its queue and each download's state only in memory, and downloads every file as one stream
 * on a single worker thread, with listener events posted through the main-thread handler; Fetch2
 * itself stores its downloads in a database, so unlike this stub it keeps them across an app
 * restart.
 */
class Fetch private constructor(private val config: FetchConfiguration) {

    companion object {
        /** A new downloader with its own queue and worker thread. */
        @JvmStatic
        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = Fetch(fetchConfiguration)

        private const val RETRY_PAUSE_MILLIS = 500L
        private const val MD5_HEADER = "content-md5"
    }

    private val client = config.httpDownloader.client
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<FetchListener>()
    private val lock = Any()
    private val waiting = ArrayList<Job>() // guarded by lock
    private var running: Job? = null // guarded by lock
    private val worker = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
        Thread(r, "fetch-download").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }

    fun addListener(listener: FetchListener): Fetch {
        listeners.add(listener)
        return this
    }

    /**
     * Queues the download. func gets the request once it is queued; func2 gets
     * REQUEST_WITH_FILE_PATH_ALREADY_EXIST when a download into the same file is already queued or
     * running. Both are called on the main thread.
     */
    fun enqueue(request: Request, func: ((Request) -> Unit)? = null, func2: ((Error) -> Unit)? = null): Fetch {
        val job = Job(request)
        val accepted = synchronized(lock) {
            val busy = waiting.any { it.file == job.file } ||
                running?.let { !it.cancelled && it.file == job.file } == true
            if (!busy) waiting.add(job)
            !busy
        }
        if (!accepted) {
            mainHandler.post { func2?.invoke(Error.REQUEST_WITH_FILE_PATH_ALREADY_EXIST) }
            return this
        }
        val download = job.snapshot()
        mainHandler.post {
            listeners.forEach { it.onAdded(download) }
            listeners.forEach { it.onQueued(download, false) }
            func?.invoke(request)
        }
        worker.execute { runNext() }
        return this
    }

    /** Cancels the running download and every queued one; each is reported through onCancelled. */
    fun cancelAll(): Fetch {
        val queued = synchronized(lock) {
            running?.cancel() // the worker reports it when it stops
            waiting.toList().also { waiting.clear() }
        }
        for (job in queued) {
            job.cancel()
            val download = job.snapshot()
            notifyListeners { it.onCancelled(download) }
        }
        return this
    }

    private fun notifyListeners(event: (FetchListener) -> Unit) {
        mainHandler.post { listeners.forEach(event) }
    }

    /** Runs the highest-priority queued job, the oldest one among equals. */
    private fun runNext() {
        val job = synchronized(lock) {
            val next = waiting.maxByOrNull { it.priority.ordinal } ?: return
            waiting.remove(next)
            running = next
            next
        }
        try {
            download(job)
        } finally {
            synchronized(lock) { running = null }
        }
    }

    private fun download(job: Job) {
        val started = job.snapshot()
        notifyListeners { it.onStarted(started, emptyList(), 1) }
        var retriesLeft = config.autoRetryMaxAttempts
        while (!job.cancelled) {
            val failure = try {
                transfer(job)
                null
            } catch (e: Exception) {
                e
            }
            if (failure == null) {
                val done = job.snapshot()
                notifyListeners { it.onCompleted(done) }
                return
            }
            if (job.cancelled) break
            val error = errorOf(failure)
            val retriable = error != Error.INVALID_URL && error != Error.INVALID_CONTENT_HASH
            if (!retriable || retriesLeft <= 0) {
                val failed = job.snapshot(error)
                notifyListeners { it.onError(failed, error, failure) }
                return
            }
            retriesLeft--
            job.wake.await(RETRY_PAUSE_MILLIS, TimeUnit.MILLISECONDS)
        }
        val cancelled = job.snapshot()
        notifyListeners { it.onCancelled(cancelled) }
    }

    /** One attempt: GET the URL into a temporary file beside the target, then rename it. */
    private fun transfer(job: Job) {
        val url = job.url.toHttpUrlOrNull() ?: throw DownloadException(Error.INVALID_URL, "not an http(s) URL: ${job.url}")
        val httpRequest = okhttp3.Request.Builder().url(url).apply {
            job.headers.forEach { (key, value) -> header(key, value) }
        }.build()
        val call = client.newCall(httpRequest)
        job.call = call
        if (job.cancelled) call.cancel()
        call.execute().use { response ->
            if (!response.isSuccessful) {
                val error = if (response.code == 404) Error.HTTP_NOT_FOUND else Error.REQUEST_NOT_SUCCESSFUL
                throw DownloadException(error, "HTTP ${response.code} for ${job.url}")
            }
            val body = response.body ?: throw IOException("no response body for ${job.url}")
            // Every attempt, retries included, starts again from the first byte into a fresh .part
            // file and sends no Range header; Fetch2 can resume an interrupted download from the
            // bytes it already has.
            job.downloaded = 0
            job.total = body.contentLength()
            val target = File(job.file)
            val temp = File(target.path + ".part")
            try {
                val dir = target.absoluteFile.parentFile
                if (dir != null && !dir.isDirectory && !dir.mkdirs()) {
                    throw DownloadException(Error.FILE_NOT_CREATED, "cannot create folder $dir")
                }
                val md5 = MessageDigest.getInstance("MD5")
                val output = try {
                    FileOutputStream(temp)
                } catch (e: IOException) {
                    throw DownloadException(Error.FILE_NOT_CREATED, "cannot write $temp", e)
                }
                val start = System.nanoTime()
                var lastReport = start
                val interval = TimeUnit.MILLISECONDS.toNanos(config.progressReportingIntervalMillis)
                output.use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            md5.update(buffer, 0, n)
                            job.downloaded += n
                            val now = System.nanoTime()
                            if (now - lastReport >= interval) {
                                lastReport = now
                                reportProgress(job, now - start)
                            }
                        }
                    }
                }
                if (job.total < 0) job.total = job.downloaded
                if (config.hashCheckEnabled) {
                    val expected = job.headers.entries
                        .firstOrNull { it.key.equals(MD5_HEADER, ignoreCase = true) }?.value?.trim()
                    val actual = md5.digest().joinToString("") { "%02x".format(it) }
                    if (!expected.isNullOrEmpty() && !expected.equals(actual, ignoreCase = true)) {
                        throw DownloadException(Error.INVALID_CONTENT_HASH, "md5 of ${job.file} is $actual, expected $expected")
                    }
                }
                if (target.exists() && !target.delete()) throw IOException("cannot replace $target")
                if (!temp.renameTo(target)) throw IOException("cannot move $temp to $target")
            } finally {
                temp.delete() // gone already after a successful rename
            }
        }
    }

    private fun reportProgress(job: Job, elapsedNanos: Long) {
        val bytesPerSecond = if (elapsedNanos > 0) job.downloaded * 1_000_000_000L / elapsedNanos else 0L
        val remaining = job.total - job.downloaded
        val eta = if (job.total > 0 && bytesPerSecond > 0) remaining * 1000 / bytesPerSecond else -1L
        val download = job.snapshot()
        notifyListeners { it.onProgress(download, eta, bytesPerSecond) }
    }

    private fun errorOf(e: Exception): Error = when (e) {
        is DownloadException -> e.error
        is SocketTimeoutException -> Error.CONNECTION_TIMED_OUT
        is UnknownHostException -> Error.UNKNOWN_HOST
        else -> Error.UNKNOWN
    }

    private class DownloadException(val error: Error, message: String, cause: Throwable? = null) :
        IOException(message, cause)

    /** One queued download; the request's values are copied when it is enqueued. */
    private class Job(request: Request) {
        val id = request.id
        val url = request.url
        val file = request.file
        val tag = request.tag
        val priority = request.priority
        val extras = request.extras
        val headers = request.headers.toMap()

        @Volatile var cancelled = false
        @Volatile var call: Call? = null
        @Volatile var downloaded = 0L
        @Volatile var total = -1L
        /** Released on cancel, so a retry pause ends at once. */
        val wake = CountDownLatch(1)

        fun cancel() {
            cancelled = true
            wake.countDown()
            call?.cancel()
        }

        fun snapshot(error: Error = Error.NONE) =
            Download(id, url, file, tag, downloaded, total, error, priority, extras, headers)
    }
}
