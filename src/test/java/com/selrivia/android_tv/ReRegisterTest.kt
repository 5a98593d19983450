/*
 * Checks that the app registers again and shows a new pairing code when its credentials stop
 * working: after an unregister task, when the socket is refused once the network returns, and when
 * a paired TV's task call is rejected. waitForOpenSocket confirms the app holds a fresh socket.
 * pairedOnDashboard captures the first pairing code, and assertRegisteredAgain checks the second
 * round of registration, token and socket.
 */
package com.selrivia.android_tv

import android.widget.TextView
import com.selrivia.cms.Start
import com.selrivia.common.AppState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Waits until the stand-in holds the app's socket: after the app's last GET /ws, it logged "socket is open". */
internal fun AppTest.waitForOpenSocket() = waitUntil {
    // Reads the list once, so the index and the drop both work on the same snapshot.
    val all = cms.received
    val ws = all.indexOfLast { it.path == "/ws" }
    // Only a log post after the last GET /ws counts, so the "socket is open" line from an earlier
    // socket cannot satisfy a wait after a reconnect.
    ws >= 0 && all.drop(ws + 1).any { it.path == "/api/device/logs" && it.body.contains("\"message\":\"socket is open\"") }
}

/** A paired TV with nothing to play. */
class PairedIdleApp : PairedApp() {
    /**
     * An empty media array, so the playlist has nothing to play.
     */
    override fun media(base: String, cached: File) = ""
}

class ReRegisterTest : AppTest() {

    /**
     * Returns an empty string when the view or its text is missing, so isNotEmpty() works as a
     * readiness check.
     */
    private fun code() = view<TextView>(R.id.pairing_code)?.text?.toString() ?: ""

    private fun pairedOnDashboard(): String {
        launch()
        waitUntil { state() == AppState.VENUE_DASHBOARD && code().isNotEmpty() }
        waitForOpenSocket()
        return code()
    }

    /** A second registration and authorization, a new socket and a new pairing code on the dashboard. */
    private fun assertRegisteredAgain(oldCode: String) {
        // Two registrations and two GET /ws: the first pairing and the one after the credentials
        // were dropped.
        waitUntil { cms.received("POST", "/api/device/registrations").size == 2 && cms.received("GET", "/ws").size == 2 }
        waitUntil { state() == AppState.VENUE_DASHBOARD && code().isNotEmpty() && code() != oldCode }
        assertEquals(2, cms.received("POST", "/api/oauth/token").size)
        assertNotEquals(oldCode, code())
        assertEquals(app.repository.pairingCode.value!!.lowercase(), code())
        // Takes the secret_key value from the body of the second token request, the text between
        // "secret_key":" and the next quote. reg.json must hold it, which shows the new keys were
        // saved.
        val secondSecret = cms.received("POST", "/api/oauth/token")[1].body.substringAfter("\"secret_key\":\"").substringBefore('"')
        assertTrue(File(profile, "reg.json").readText().contains(secondSecret))
    }

    @Test
    fun unregisterTaskRegistersAgainWithANewPairingCode() {
        val oldCode = pairedOnDashboard()
        val id = cms.pushTask("unregister")
        assertRegisteredAgain(oldCode)
        assertEquals(1, cms.received("POST", "/api/device/tasks/$id/complete").size)
    }

    @Test
    fun socketRejectedWhenTheNetworkReturnsRegistersAgain() {
        val oldCode = pairedOnDashboard()
        // Every request is refused from here on, so when the network comes back, the reconnect
        // with the old token fails.
        cms.rejectAll()
        Start.networkOff(app)
        waitUntil { app.repository.disconnected.value == true }
        Start.networkOn(app)
        assertRegisteredAgain(oldCode)
    }

    @Test
    @Config(application = PairedIdleApp::class)
    fun aPairedTvAnswered401RegistersAgainAndShowsAPairingCode() {
        launch()
        waitUntil { state() == AppState.PROD_CONTENT_PLAYER }
        waitForOpenSocket()
        cms.rejectAll()
        val id = cms.pushTask("update_playlist", """{"playlist_id":5}""")
        // The task call is refused, so the task is reported as failed, and only after that is the
        // device registered again.
        waitUntil { cms.received("POST", "/api/device/tasks/$id/fail").size == 1 }
        waitUntil { cms.received("POST", "/api/device/registrations").size == 1 && state() == AppState.VENUE_DASHBOARD }
        waitUntil { code().isNotEmpty() }
        assertEquals(app.repository.pairingCode.value!!.lowercase(), code())
        // 777777 is the code in PairedApp's reg.json, so the code shown must come from the new
        // registration.
        assertNotEquals("777777", code())
        // The re-registration also removes the settings that PairedApp had stored.
        assertTrue(!File(profile, "settings.json").exists())
    }
}
