package com.selrivia.common.repository

import com.selrivia.common.repository.config.FileUtils
import com.selrivia.common.repository.models.LogEntry
import com.selrivia.common.repository.models.LogRequest
import com.selrivia.common.repository.models.Media
import com.selrivia.common.repository.models.MediaContentType
import com.selrivia.common.repository.models.PendingLogEntry
import com.selrivia.common.repository.models.Task
import com.selrivia.common.repository.models.Timeline
import java.io.File
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The repository's jobs that run in their own coroutine or timer.
 */

const val CONNECTIVITY_CHECK_INTERVAL_MS = 1000L

/**
 * Log lines not yet accepted by the server, sent with the next line once it can be.
 */
private val pendingLogEntries = ArrayList<PendingLogEntry>()

internal suspend fun onTasksTask(tasks: List<Task>, repo: RepositoryImpl) {
    repo.onTasks(tasks)
}

/**
 * The stored profile (registration, authorization, settings, timeline) is dropped and read again
 * empty, so the device registers anew and shows the dashboard with its new pairing code.
 */
internal suspend fun reRegisterTask(repo: RepositoryImpl) {
    repo.config.profile.reset()
    repo.config.profile.load()
    repo.connect()
    repo.loadDashboard()
    withContext(Dispatchers.Main) { repo.setDashBoardAppState() }
}

/**
 * Checks the network every second; a change is posted as the disconnected state and told to the
 * socket client.
 */
internal suspend fun monitorConnectivityTask(connected: AtomicBoolean, repo: RepositoryImpl) {
    while (true) {
        val isConnected = repo.isConnected()
        if (isConnected != connected.get()) {
            connected.set(isConnected)
            Timber.d("connectivity changed, connected: $isConnected")
            repo._disconnected.postValue(!isConnected)
            if (isConnected) repo._api.connected() else repo._api.disconnected()
        }
        delay(CONNECTIVITY_CHECK_INTERVAL_MS)
    }
}

/**
 * Sends the line with any lines kept from earlier failures; on failure all of them are kept.
 */
internal suspend fun logToAPITask(tag: String, repo: RepositoryImpl, msg: String, details: String?) {
    val batch = synchronized(pendingLogEntries) {
        pendingLogEntries.add(PendingLogEntry(tag, msg, details))
        ArrayList(pendingLogEntries).also { pendingLogEntries.clear() }
    }
    try {
        if (repo.config.profile.authorization.accessToken.isEmpty()) {
            throw IllegalStateException("not authorized yet")
        }
        val items = ArrayList(batch.map {
            LogEntry(level = it.tag, msg = if (it.details == null) it.msg else "${it.msg} ${it.details}")
        })
        repo.service!!.log(LogRequest(items), repo.authParam())
    } catch (e: Exception) {
        synchronized(pendingLogEntries) { pendingLogEntries.addAll(0, batch) }
    }
}

/**
 * Zips the files of the logs folder beside it and uploads the archive.
 */
internal suspend fun sendLogsTask(logsPath: String, repo: RepositoryImpl) {
    try {
        val logsFolder = File(logsPath)
        val files = logsFolder.listFiles()?.filter { it.isFile } ?: listOf()
        val zipPath = FileUtils.packZipWithDateName(logsFolder.parentFile!!.absolutePath, files)
        if (zipPath == null || !File(zipPath).isFile) {
            throw IllegalStateException("logs are not packed: $zipPath")
        }
        val part = FileUtils.createRequestBodyFile(zipPath, "file", "application/zip")
        repo.service!!.sendArchiveLogs(part, repo.authParam())
        Timber.i("logs are sent: $zipPath")
    } catch (e: Exception) {
        Timber.e("send logs error: $e")
        repo.logError("send logs error: $e")
    }
}

internal fun runTimelineStageTask(repo: RepositoryImpl, timeline: Timeline) {
    repo.runTimelineStage(timeline)
}

/**
 * Resolves the stream links of the YouTube media; initSet keeps links already resolved.
 */
internal fun loadYoutubeVideosUrlsTask(mediaList: List<Media>, initSet: Boolean) {
    mediaList.filter {
        it.type == MediaContentType.MEDIA_CONTENT_YOUTUBE || it.type == MediaContentType.MEDIA_CONTENT_YOUTUBE_STREAM
    }.forEach {
        if (initSet) it.setYutubeLink() else it.reSetYutubeLink()
    }
}

/**
 * Deletes the cached media files that the current content does not use.
 */
internal class CacheCleanupTask(private val repo: RepositoryImpl) : TimerTask() {
    override fun run() {
        val profile = repo.config.profile
        val content = ArrayList(repo._mediaToPlay) +
                (repo.currentPlaylist?.media ?: listOf()) +
                (profile.timeline?.media ?: listOf()) +
                (profile.timeline?.playlist?.media ?: listOf())
        val inUse = ArrayList(content.map { it.copy(localPath = profile.mediaPath(it)) })
        Timber.d("cache cleanup, media in use: ${inUse.size}")
        profile.cleanUpUnused(inUse)
    }
}
