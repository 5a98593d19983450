/*
 * Checks the update_settings task. settingsJson builds its full argument object, varying only
 * volume and orientation, and PairedTvApp seeds settings.json with the same builder. The test
 * first checks that the seeded volume 20 and orientation "normal" have taken effect. It then
 * pushes volume 80 with orientation "right" and waits for the file, the music stream volume and
 * the requested orientation to change, and for the task to be reported complete.
 */
package com.selrivia.android_tv

import android.content.pm.ActivityInfo
import android.media.AudioManager
import com.selrivia.common.AppState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The arguments of the task update_settings, every field given. */
fun settingsJson(volume: Int, orientation: String) = """{"ad_platforms":["none"],"ad_request_timeout":10,
    "animation":"fade","audience_human_batch_url":"","audience_human_url":"","audience_machine_batch_interval":60,
    "audience_machine_batch_url":"","audience_machine_url":"","blacklist_interval":0,"display_off_after_work":false,
    "dmp":"","id":7,"identifier":"tv7","log_level":"info","mac_address_timeout":30,"ontime_point":"","ontime_token":"",
    "orientation":"$orientation","queue_pull_interval":1.5,
    "sniffer":{"buffer_interval":10,"host":"127.0.0.1","port":"9000","rssi":-70.0,"work_time":"09:00-18:00"},
    "ssp":{"slurp_url":"","spit_url":""},"timezone":"UTC","volume":$volume,"wamid":"",
    "work_days":["monday","friday"],"work_time_start":"09:00","work_time_end":"18:00"}"""

/** The CMS task update_settings, on a TV set up earlier with volume 20 and orientation "normal". */
@Config(application = PairedTvApp::class)
class SettingsTest : AppTest() {

    @Test
    fun updateSettingsIsStoredAndSetsTheMusicVolumeAndTheOrientation() {
        launch()
        waitUntil { state() == AppState.PROD_CONTENT_PLAYER }
        val audio = app.getSystemService(AudioManager::class.java)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Volume is a percentage of the stream's maximum, using integer division. For example,
        // with a maximum of 15: 15 * 20 / 100 = 3.
        assertEquals(max * 20 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // The seeded orientation "normal" must result in a landscape request.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        val id = pushTaskOnOpenSocket("update_settings", settingsJson(volume = 80, orientation = "right"))
        val stored = File(profile, "settings.json")
        // Waits for the stored file to change before reading the orientation from it.
        waitUntil { app.text(stored).contains("\"volume\":80") }
        assertTrue(stored.readText().contains("\"orientation\":\"right\""))
        waitUntil { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max * 80 / 100 }
        // The orientation "right" must result in a portrait request.
        waitUntil { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
        assertTrue(taskPosted(id, "complete"))
    }
}
