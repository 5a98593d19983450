/*
 * Drives the Google Play update prompt through the activity lifecycle while the CMS serves the
 * Play version from play_version.txt in its folder. Each test raises that file to 3000, moves the
 * activity through pause, resume, stop and restart, and looks for an UpdateAppCustomDialog under
 * the fragment tag "PlayerFragment". The tests check the wait before the prompt, that Yes starts a
 * store view intent, that the countdown bar halts while the activity is stopped, and that a
 * refused check neither prompts nor kills a thread.
 */
package com.selrivia.android_tv

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import com.selrivia.android_tv.common.LiveViewModel
import com.selrivia.android_tv.player.UpdateAppCustomDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdatePromptTest : AppTest() {

    /**
     * Counts the version requests the CMS recorded, so a test can wait until a check has run.
     */
    private fun versionChecks() = cms.received("GET", "/api/device/google_play_version").size

    private fun dialog() = activity.supportFragmentManager.findFragmentByTag("PlayerFragment") as UpdateAppCustomDialog?

    @Test
    fun aNewerPlayVersionPromptsTwentySecondsAfterResumeAndYesOpensTheStore() {
        launch() // the CMS reports 2000, older than the app's 2135
        waitUntil(40) { versionChecks() == 1 }
        // Idles 1.5 s after the first check so that a late prompt would have had time to show.
        idle(1500)
        assertNull(dialog())

        File(cms.folder, "play_version.txt").writeText("3000")
        // The version is raised only after the first check, and a pause and resume lets a later
        // check see 3000.
        controller.pause().resume()
        val resumed = System.currentTimeMillis()
        waitUntil(40) { dialog()?.dialog?.isShowing == true }
        // The prompt must come about 20 s after resume; this allows a second of slack.
        assertTrue(System.currentTimeMillis() - resumed >= 19_000)
        val window = dialog()!!.dialog as AlertDialog
        idle(1000)
        // Partway through the countdown the bar is neither empty nor full.
        assertTrue(window.findViewById<ProgressBar>(R.id.progress).progress in 1..99) // the countdown bar runs

        window.findViewById<Button>(R.id.button_yes).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(app.getString(R.string.appMarketLink), intent.dataString)
        idle(100)
        assertNull(dialog())
    }

    @Test
    fun whileTheActivityIsStoppedThePromptAndItsCountdownWaitForTheNextStart() {
        File(cms.folder, "play_version.txt").writeText("3000")
        launch()
        val model = ViewModelProvider(activity).get(LiveViewModel::class.java)
        // The view model flag goes true before the dialog is on screen, which gives the test a
        // window to stop the activity first.
        waitUntil(40) { model.showUpdateDialog.value == true }
        controller.pause().stop() // within the second before the dialog shows
        idle(2000)
        assertNull(dialog())
        controller.restart().resume()
        waitUntil(5) { dialog()?.dialog?.isShowing == true }

        val bar = dialog()!!.dialog!!.findViewById<ProgressBar>(R.id.progress)
        controller.pause().stop()
        val progress = bar.progress
        // The activity stays stopped for 16 s and the bar must not move, so the countdown is held
        // while stopped.
        idle(16_000)
        assertEquals(progress, bar.progress)
        controller.restart().resume()
        // After the restart the rest of the countdown runs out within 15 s and the dialog goes
        // away without a click.
        idle(15_000)
        assertNull(dialog())
    }

    @Test
    fun aRefusedCheckShowsNoPromptAndEndsNoThread() {
        val uncaught = ArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects any exception that ends a thread uncaught. The finally block puts the previous
        // handler back for later tests.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            File(cms.folder, "play_version.txt").writeText("3000")
            launch()
            cms.rejectAll()
            // The refused version request is still recorded, so the count reaches 1.
            waitUntil(40) { versionChecks() == 1 }
            idle(1500)
            assertEquals(listOf<Throwable>(), uncaught)
            assertNull(dialog())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
