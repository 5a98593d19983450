/*
 * Checks pairing after registration: the app opens GET /ws with its identifier from reg.json,
 * shows the pairing link as a QR code, and opens that link when the pairing widget is tapped.
 * qrText decodes the ImageView's bitmap with ZXing, so the test compares the link text rather than
 * pixels, and the tap goes through the window's normal touch dispatch.
 */
package com.selrivia.android_tv

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.google.gson.JsonParser
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.selrivia.common.AppState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Pairing, beyond what RegistrationTest covers: the socket, the QR code and the tap on the pairing widget. */
class PairingTest : AppTest() {

    /** The text of the QR code the view shows, or null. */
    private fun qrText(view: ImageView): String? {
        // Returns null when there is no drawable yet or it is not a bitmap, so waitUntil keeps
        // polling until the QR code is drawn.
        val bitmap = (view.drawable as? BitmapDrawable)?.bitmap ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // RGBLuminanceSource reads the ARGB ints as luminance, and HybridBinarizer turns them into
        // the black and white grid the reader needs.
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        // decode throws when it finds no readable code, and runCatching maps that to null.
        return runCatching { QRCodeReader().decode(image).text }.getOrNull()
    }

    @Test
    fun pairingWidgetShowsTheQrCodeOfThePairingLinkAndATapOpensIt() {
        launch()
        waitUntil { state() == AppState.VENUE_DASHBOARD }
        val identifier = JsonParser.parseString(File(profile, "reg.json").readText()).asJsonObject["identifier"].asString
        waitUntil { cms.received("GET", "/ws").any { it.query == "identifier=$identifier" } }

        val qr = view<ImageView>(R.id.qrcode)!!
        // The link must be the CMS web address plus displays/code/<identifier>, followed by a
        // query string.
        waitUntil { qrText(qr)?.startsWith("${cms.webUrl}displays/code/$identifier?") == true }

        val widget = view<View>(R.id.registration_widget)!!
        // Uses the widget's centre in window coordinates, the same space the decor view dispatches
        // touches in.
        val at = IntArray(2).also { widget.getLocationInWindow(it) }
        val x = at[0] + widget.width / 2f
        val y = at[1] + widget.height / 2f
        val t = SystemClock.uptimeMillis()
        // Sends a down event and an up event 50 ms later at the same point, which makes a tap and
        // not a long press.
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(100)

        // Each call to nextStartedActivity removes one started intent and returns null when none
        // are left, which ends the sequence. Intents that are not ACTION_VIEW are skipped.
        val browser = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
        assertNotNull("no ACTION_VIEW intent", browser)
        assertEquals(qrText(qr), browser!!.dataString)
    }
}
