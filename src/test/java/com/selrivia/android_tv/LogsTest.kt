/*
 * Exercises the app's log handling: lines written under files/logs and posted to /api/device/logs,
 * the get_log task and the dashboard button that upload the logs as a zip into the CMS's received
 * folder, and the periodic work that deletes old log files. OldLogsApp seeds backdated log files
 * and clears WorkManager's default instance, so the app's own start sets up the work in this test
 * process. Each test calls launch() and then polls with waitUntil, because the app does this work
 * on other threads.
 */
package com.selrivia.android_tv

import android.view.View
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.selrivia.common.AppState
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config

/** A device that has run for weeks: log files of different ages in its logs folder. */
class OldLogsApp : TestApp() {
    override fun seed(profile: File, files: File) {
        // As on a device, this is the app's main process, and WorkManager starts with this App.
        applicationInfo.processName = packageName
        // Clears the delegate and, by reflection, the static default instance, so a WorkManager
        // left by an earlier test in the same JVM is not reused and this App initialises a new
        // one.
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        val logs = File(files, "logs").apply { mkdirs() }
        // Ages are in days, set through the modification time. The test expects log_old (15) and
        // http_old (8) to be deleted and log_week (8) and http_new (6) to be kept, so an 8-day-old
        // log_ file is kept while an 8-day-old http_ file is not.
        mapOf("log_old.log" to 15, "log_week.log" to 8, "http_old.log" to 8, "http_new.log" to 6).forEach { (name, days) ->
            File(logs, name).apply { writeText("line\n") }.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong()))
        }
    }
}

class LogsTest : AppTest() {

    /**
     * Returns only .zip files, and an empty list when listFiles returns null because the folder is
     * missing.
     */
    private fun zips() = cms.receivedFolder.listFiles { f -> f.name.endsWith(".zip") }?.toList() ?: listOf()

    /** The stand-in's folder is a copy of the example, which may hold uploads of other runs. */
    @Before
    fun noUploadsOfOtherRuns() = zips().forEach { it.delete() }

    @Test
    fun logLinesGoToFilesAndToTheCmsAndGetLogUploadsThemZipped() {
        launch()
        waitUntil { state() == AppState.VENUE_DASHBOARD }
        waitForOpenSocket() // the app's "socket is open" line reached the CMS
        val logs = File(files, "logs")
        // The regex takes the log_ files and leaves out the http_ files. The test waits until one
        // of them holds the "I202" marker that the next assertion expects before the tag.
        waitUntil { logs.listFiles { f -> f.name.matches(Regex("log_.*\\.log")) }!!.any { it.readText().contains("I202") } }
        val line = logs.listFiles()!!.flatMap { it.readLines() }.first { it.contains("socket is open") }
        assertTrue(line, Regex(" I202 .*: socket is open$").containsMatchIn(line))

        // Every log post must carry a Bearer token, not just the first one.
        assertTrue(cms.received("POST", "/api/device/logs").all { it.headers["Authorization"]!!.startsWith("Bearer ") })

        cms.pushTask("get_log")
        waitUntil { zips().isNotEmpty() }
        val zip = zips().single()
        // The upload may still be writing the file. ZipFile fails to open an incomplete archive,
        // so the test waits until an open succeeds before it reads the entries.
        waitUntil { runCatching { ZipFile(zip).close() }.isSuccess }
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue(names.toString(), names.any { it.matches(Regex("log_.*\\.log")) })
    }

    @Test
    fun theDashboardsSendLogsButtonUploadsThemZipped() {
        launch()
        waitUntil { state() == AppState.VENUE_DASHBOARD }
        waitForOpenSocket()
        view<View>(R.id.sen_log_button)!!.performClick()
        waitUntil { zips().isNotEmpty() }
    }

    @Test
    @Config(application = OldLogsApp::class)
    fun theLogDeleteWorkerRunsEveryThreeHoursAndDeletesOldLogs() {
        launch()
        val manager = WorkManager.getInstance(app)
        // single() fails if the app enqueued no unique work of that name, or more than one.
        val work = manager.getWorkInfosForUniqueWork("UNIQUE_WORK_NAME").get().single()
        val dao = (manager as WorkManagerImpl).workDatabase.workSpecDao()
        var interval = 0L
        // The join makes the value that the worker thread wrote visible to the main thread before
        // the assertion.
        thread { interval = dao.getWorkSpec(work.id.toString())!!.intervalDuration }.join() // Room refuses the main thread
        assertEquals(TimeUnit.HOURS.toMillis(3), interval)

        val logs = File(files, "logs")
        // Nothing else deletes these files, so their removal shows that the work has run at least
        // once.
        waitUntil { !File(logs, "log_old.log").exists() && !File(logs, "http_old.log").exists() }
        assertTrue(File(logs, "log_week.log").exists())
        assertTrue(File(logs, "http_new.log").exists())
    }
}
