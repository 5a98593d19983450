package com.selrivia.android_tv

import android.widget.TextView
import com.selrivia.android_tv.player.PlayerFragment
import com.selrivia.common.AppState
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pushes a task over the CMS socket once the app has opened it (the stand-in keeps it right after GET /ws). */
fun AppTest.pushTaskOnOpenSocket(name: String, argumentsJson: String = "{}"): Long {
    waitUntil { cms.received("GET", "/ws").isNotEmpty() }
    Thread.sleep(300)
    return cms.pushTask(name, argumentsJson)
}

/** Whether the app posted device/tasks/ID/[what] (receive, complete, fail). */
fun AppTest.taskPosted(id: Long, what: String) = cms.received("POST", "/api/device/tasks/$id/$what").isNotEmpty()

/** The CMS task signup_complete. */
class SignupTest : AppTest() {

    @Test
    fun signupCompleteSwitchesToTheProductionPlayerAndSendsTheState() {
        launch()
        waitUntil { view<TextView>(R.id.selected_media_title)?.text?.toString() == "Test pattern" } // venue 1 selected
        val id = pushTaskOnOpenSocket("signup_complete")
        waitUntil { state() == AppState.PROD_CONTENT_PLAYER }
        waitUntil { taskPosted(id, "complete") && cms.lastState != null }
        assertTrue(taskPosted(id, "receive"))
        assertTrue(cms.lastState!!, cms.lastState!!.contains("\"venue_id\":1"))
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.content_container) is PlayerFragment }
    }
}
