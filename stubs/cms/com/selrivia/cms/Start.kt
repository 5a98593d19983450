// The start: runs the Android TV app (App + MainActivity) under Robolectric, its host here, against
// the CMS stand-in (CmsStandIn), and drives it with commands read from standard input, one a line:
//   wait SECONDS | key NAME (DPAD_UP, DPAD_CENTER, ENTER, BACK, ...) | touch VIEW_ID_NAME | shot NAME
//   task NAME [JSON] | reject | net off | net on | pause | resume | quit   (end of input = quit)
// Settings are system properties: cms.folder (required: the stand-in's folder), state.folder
// (optional: profile/ and files/ copied into the app before it starts and back at quit), and
// shots.folder (default ./shots). Not a test: scripts/start runs it through main().
package com.selrivia.cms

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.JsonParser
import com.selrivia.android_tv.App
import com.selrivia.android_tv.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The Application of the run: sets up the stand-in, config.json, saved state and network, then starts App. */
class HostApp : App() {
    override fun onCreate() {
        val cms = Start.cms ?: CmsStandIn(File(Start.setting("cms.folder")!!)).also { Start.cms = it }
        println("start: CMS stand-in at ${cms.webUrl}")

        Start.useCms(this, cms)

        Start.setting("state.folder")?.let { File(it) }?.let { state ->
            File(state, "profile").takeIf { it.isDirectory }?.copyRecursively(Start.profileDir(this), overwrite = true)
            File(state, "files").takeIf { it.isDirectory }?.copyRecursively(Start.filesDir(this), overwrite = true)
            // The device registered with an earlier run: the stand-in knows its key and token.
            val profile = Start.profileDir(this)
            cms.knowDevice(jsonField(File(profile, "reg.json"), "secret_key"), jsonField(File(profile, "auth.json"), "access_token"))
        }

        Start.networkOn(this)
        super.onCreate()
    }

    private fun jsonField(file: File, name: String): String? = if (!file.isFile) null else
        runCatching { JsonParser.parseString(file.readText()).asJsonObject.get(name)?.asString }.getOrNull()
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-mdpi", application = HostApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class Start {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: Activity get() = controller.get()
    private var paused = false

    @Test
    fun run() {
        val cms = cms!!
        val shots = File(setting("shots.folder") ?: "shots")
        // Frames follow the looper clock, as on a TV (else an animation runs all its frames at once).
        ShadowChoreographer.setPaused(true)
        // A TV has no touch screen: its windows start out of touch mode, so that a view can hold focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        controller = Robolectric.buildActivity(MainActivity::class.java)
        guarded("start") { controller.setup() }
        printIntents()

        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: "quit"
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            if (word == "quit") break
            guarded(line) {
                when (word) {
                    "wait" -> waitFor(rest.toDoubleOrNull() ?: throw CommandError("wait SECONDS"))
                    "key" -> key(rest)
                    "touch" -> touch(rest)
                    "shot" -> shot(File(shots, "$rest.png"))
                    "task" -> {
                        val name = rest.substringBefore(' ')
                        cms.pushTask(name, rest.substringAfter(' ', "").ifBlank { "{}" })
                        idle()
                    }
                    "reject" -> cms.rejectAll()
                    "net" -> when (rest) {
                        "off" -> networkOff(activity.application)
                        "on" -> networkOn(activity.application)
                        else -> throw CommandError("net on|off")
                    }
                    "pause" -> if (!paused) { controller.pause().stop(); paused = true; idle() }
                    "resume" -> if (paused) { controller.restart().resume(); paused = false; idle() }
                    else -> throw CommandError("unknown command")
                }
            }
            printIntents()
        }

        setting("state.folder")?.let { File(it) }?.let { state ->
            copyBack(profileDir(activity.application), File(state, "profile"))
            copyBack(filesDir(activity.application), File(state, "files"))
            println("start: state saved to $state")
        }
        cms.close()
    }

    /** Runs a step; an exception from the app (on the main looper) is printed and the run goes on. */
    private fun guarded(what: String, step: () -> Unit) {
        try {
            step()
        } catch (e: CommandError) {
            println("start: '$what': ${e.message}")
        } catch (e: Throwable) {
            println("start: '$what' failed: ${e.stackTraceToString()}")
        }
    }

    /** A mistake in a command, printed without a stack trace. */
    private class CommandError(message: String) : Exception(message)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper's clock and real time go on together, in 100 ms steps. */
    private fun waitFor(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
            printIntents()
        }
    }

    private fun key(name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw CommandError("unknown key $name")
        // Through the input pipeline of the topmost window that can take it (a dialog while it
        // shows, else the activity's), as a remote's key arrives, so that arrows move focus. A
        // window just added has no view root until its first layout pass.
        val root = (windows().lastOrNull { it.viewRootImpl != null } ?: activity.window.decorView).viewRootImpl
        if (!root.view.hasWindowFocus()) root.windowFocusChanged(true)
        val time = SystemClock.uptimeMillis()
        root.dispatchInputEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0))
        idle()
        root.dispatchInputEvent(KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        idle()
    }

    private fun touch(idName: String) {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        if (id == 0) throw CommandError("no view id named $idName")
        // The topmost window that holds the view: a dialog's first, then the activity's.
        val decor = windows().lastOrNull { it.findViewById<View>(id) != null }
            ?: throw CommandError("no view $idName on the screen")
        val view = decor.findViewById<View>(id)
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val x = location[0] + view.width / 2f
        val y = location[1] + view.height / 2f
        println("start: tap at $x,$y on $view")
        val down = SystemClock.uptimeMillis()
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** The windows showing, bottom to top: the activity's, then a dialog over it. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    private fun shot(file: File) {
        val metrics = activity.resources.displayMetrics
        val screen = Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Each window is measured as its layout params ask and placed by its gravity; one that dims
        // what lies behind it gets the dim drawn first.
        for (window in windows()) {
            val params = window.layoutParams as WindowManager.LayoutParams
            val spec = { size: Int, wanted: Int -> ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), 0, wanted) }
            window.measure(spec(screen.width(), params.width), spec(screen.height(), params.height))
            window.layout(0, 0, window.measuredWidth, window.measuredHeight)
            val place = Rect()
            Gravity.apply(params.gravity, window.measuredWidth, window.measuredHeight, screen, params.x, params.y, place)
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            canvas.save()
            canvas.translate(place.left.toFloat(), place.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot: ${file.absolutePath}")
    }

    private fun printIntents() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedActivity ?: break
            println("intent: ${intent.action ?: intent.component?.className} ${intent.dataString ?: ""}".trimEnd())
        }
    }

    private fun copyBack(from: File, to: File) {
        to.deleteRecursively()
        if (from.isDirectory) from.copyRecursively(to, overwrite = true) else to.mkdirs()
    }

    companion object {
        /** The stand-in of this run; started by HostApp inside Robolectric's sandbox. */
        @JvmStatic var cms: CmsStandIn? = null

        private var savedInfo: NetworkInfo? = null
        private var savedNetwork: Network? = null

        fun setting(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() }

        /** Points the app at the stand-in: config.json in dataDir, and the YouTube streams' base. */
        fun useCms(context: Context, cms: CmsStandIn) {
            val dataDir = File(context.applicationInfo.dataDir).apply { mkdirs() }
            File(dataDir, "config.json").writeText(
                """{"branch":"SMB","web_url":"${cms.webUrl}","api_url":"${cms.apiUrl}","ws_url":"${cms.wsUrl}"}"""
            )
            System.setProperty("newpipe.stub.base", cms.youtubeBase)
        }

        /** Where the app keeps its profile files: dataDir/SMB. */
        fun profileDir(context: Context) = File(context.applicationInfo.dataDir, "SMB")

        /** Where the app keeps media and logs: <external files dir or files dir>/SMB. */
        fun filesDir(context: Context) =
            File(context.getExternalFilesDir(null)?.absolutePath ?: context.filesDir.absolutePath, "SMB")

        /** An active network with Wi-Fi capabilities, as RepositoryImpl.isConnected wants. */
        fun networkOn(context: Context) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val shadow = shadowOf(cm)
            savedInfo?.let { shadow.setActiveNetworkInfo(it) }
            shadow.setDefaultNetworkActive(true)
            val network = cm.activeNetwork ?: savedNetwork ?: return
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadow.setNetworkCapabilities(network, caps)
            println("start: network on")
        }

        /** No active network, and the one there was has no capabilities. */
        fun networkOff(context: Context) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val shadow = shadowOf(cm)
            savedInfo = cm.activeNetworkInfo ?: savedInfo
            savedNetwork = cm.activeNetwork ?: savedNetwork
            savedNetwork?.let { shadow.setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance()) }
            shadow.setActiveNetworkInfo(null)
            shadow.setDefaultNetworkActive(false)
            println("start: network off")
        }

        @JvmStatic
        fun main(args: Array<String>) {
            if (setting("cms.folder") == null) {
                System.err.println("start: set -Dcms.folder=FOLDER (and optionally -Dstate.folder, -Dshots.folder)")
                exitProcess(2)
            }
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { println("start: failed: ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
