/*
 * Checks a first start with an empty profile: exactly one registration and one token request, the
 * keys saved in reg.json and auth.json, and the pairing code shown in lowercase. It also checks
 * that the log files, which get_log uploads, record the token call without containing the secret
 * key or the access token.
 */
package com.selrivia.android_tv

import android.content.Intent
import android.widget.TextView
import com.selrivia.common.AppState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RegistrationTest : AppTest() {

    @Test
    fun firstStartRegistersStoresTheKeysAndShowsThePairingCode() {
        launch()
        waitUntil { state() == AppState.VENUE_DASHBOARD }
        waitUntil { view<TextView>(R.id.pairing_code)?.text?.isNotEmpty() == true }

        assertEquals(1, cms.received("POST", "/api/device/registrations").size)
        assertEquals(1, cms.received("POST", "/api/oauth/token").size)
        val reg = File(profile, "reg.json").readText()
        assertTrue(reg, reg.contains("secret_key"))
        assertTrue(File(profile, "auth.json").readText().contains("access_token"))
        val code = app.repository.pairingCode.value!!
        assertEquals(code.lowercase(), view<TextView>(R.id.pairing_code)!!.text.toString())

        // The log files, which get_log uploads, keep the answers but not the keys in them.
        val logs = File(files, "logs").listFiles()!!.joinToString("\n") { it.readText() }
        assertTrue(logs.contains("api/oauth/token"))
        for ((text, key) in listOf(reg to "secret_key", File(profile, "auth.json").readText() to "access_token")) {
            // Captures the key's value, made of word characters, from the saved file. !! fails the
            // test if the field is missing. The logs must not contain that value anywhere.
            val value = Regex("\"$key\"\\s*:\\s*\"(\\w+)\"").find(text)!!.groupValues[1]
            assertFalse(key, logs.contains(value))
        }
    }
}
