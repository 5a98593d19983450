/*
 * Turns the network off and then on while a demo clip plays, and checks that the disconnected icon
 * follows each change. clickFirstCard is shared with other tests. It polls until the view tree
 * holds a dashboard card, focuses the first card and presses centre on it.
 */
package com.selrivia.android_tv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.selrivia.android_tv.dashboard.VenueItemCardView
import com.selrivia.cms.Start
import com.selrivia.common.AppState
import org.junit.Assert.assertEquals
import org.junit.Test

/** Moves to the first card of the dashboard (venue 1's clip-a) and presses D-pad centre on it. */
internal fun AppTest.clickFirstCard() {
    // A depth-first walk where a card ends its branch, a group recurses over its children and any
    // other view yields nothing.
    fun cards(v: View): List<View> = if (v is VenueItemCardView) listOf(v) else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { cards(g.getChildAt(it)) } } ?: emptyList()
    waitUntil { cards(activity.window.decorView).isNotEmpty() }
    // Focusing the card makes it the target of the centre key dispatched next.
    cards(activity.window.decorView).first().requestFocusFromTouch()
    key(KeyEvent.KEYCODE_DPAD_CENTER)
}

class ConnectionIndicatorTest : AppTest() {

    @Test
    fun theDemoPlayerShowsTheDisconnectedIconWhileTheNetworkIsAway() {
        launch()
        clickFirstCard()
        waitUntil { state() == AppState.DEMO_CONTENT_PLAYER && view<View>(R.id.disconnectedIcon) != null }
        val icon = view<View>(R.id.disconnectedIcon)!!
        // The icon starts hidden because TestApp turns the network on before the app starts.
        assertEquals(View.INVISIBLE, icon.visibility)

        Start.networkOff(app)
        waitUntil { icon.visibility == View.VISIBLE }
        Start.networkOn(app)
        waitUntil { icon.visibility == View.INVISIBLE }
    }
}
