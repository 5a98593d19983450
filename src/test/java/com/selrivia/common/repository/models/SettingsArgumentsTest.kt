/*
 * Checks that only the orientation text "right" gives PORTRAIT, case-sensitively, and any other
 * value gives LANDSCAPE.
 */
package com.selrivia.common.repository.models

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsArgumentsTest {
    private fun settings(orientation: String) =
        Gson().fromJson("""{"orientation":"$orientation"}""", SettingsArguments::class.java)

    @Test
    fun rightIsPortraitAnythingElseLandscape() {
        assertEquals(OrientType.PORTRAIT, settings("right").getOrientation())
        listOf("normal", "left", "Right", "").forEach {
            assertEquals(it, OrientType.LANDSCAPE, settings(it).getOrientation())
        }
    }
}
