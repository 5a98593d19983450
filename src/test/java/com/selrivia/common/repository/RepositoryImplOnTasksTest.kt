/*
 * Runs a real RepositoryImpl against a CmsStandIn that serves a copy of stubs/cms/example, and
 * pushes tasks to it over the CMS socket. start() gives each test a fresh temp folder, CMS and
 * repository. It then waits until the repository has posted a log saying its socket is open. Each
 * task's outcome is read back as the receive, complete and fail POSTs the CMS recorded for that
 * task id.
 */
package com.selrivia.common.repository

import android.app.Application
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.selrivia.cms.CmsStandIn
import com.selrivia.cms.Start
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import timber.log.Timber

/** Starts Firebase as App does (a re-registration derives a new instance id from it), but no repository. */
class OnTasksTestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }
}

/** Tasks pushed over the socket of the CMS stand-in to a registered RepositoryImpl. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = OnTasksTestApp::class)
class RepositoryImplOnTasksTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var cms: CmsStandIn
    private lateinit var folder: File
    private lateinit var repo: RepositoryImpl

    /**
     * Idles the main looper on each pass so that work the repository posts there can run. Without
     * it, a condition that depends on main-thread callbacks would never turn true. It gives up
     * with an AssertionError after the given seconds.
     */
    private fun waitFor(what: String, seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("not in $seconds s: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The number of POSTs recorded for one task id and stage. Tests compare exact counts, so a
     * repeated report would show up.
     */
    private fun calls(id: Long, what: String) = cms.received("POST", "/api/device/tasks/$id/$what").size

    @Before
    fun start() {
        // Removes trees left by other tests so their logging does not run during this one.
        Timber.uprootAll()
        folder = Files.createTempDirectory("cms").toFile()
        // Copied into a temp folder so the shared example files stay unchanged.
        File("stubs/cms/example").copyRecursively(folder)
        cms = CmsStandIn(folder)
        Start.useCms(app, cms)
        Start.networkOn(app)
        repo = RepositoryImpl(app)
        // Pushing waits until the repository has sent a log that mentions "socket is open".
        waitFor("socket open") {
            cms.received("POST", "/api/device/logs").any { it.body.contains("socket is open") }
        }
    }

    @After
    fun stop() {
        Timber.uprootAll()
        cms.close()
        folder.deleteRecursively()
    }

    @Test
    fun unknownTaskIsOnlyAcknowledgedAsReceived() {
        val id = cms.pushTask("reboot_now")
        waitFor("receive") { calls(id, "receive") == 1 }
        // Waits another second so that a late complete or fail would still be counted.
        Thread.sleep(1000)
        assertEquals(listOf(1, 0, 0), listOf(calls(id, "receive"), calls(id, "complete"), calls(id, "fail")))
    }

    @Test
    fun taskWhoseHandlerThrowsIsReportedFailed() {
        // A mediaplan_id that is not a number makes the update_mediaplan handler throw.
        val id = cms.pushTask("update_mediaplan", """{"mediaplan_id":"not-a-number"}""")
        waitFor("fail") { calls(id, "fail") == 1 }
        // A failed task is still received once and never completed.
        assertEquals(listOf(1, 0), listOf(calls(id, "receive"), calls(id, "complete")))
    }
}
