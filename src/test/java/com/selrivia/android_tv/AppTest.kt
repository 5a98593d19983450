package com.selrivia.android_tv

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import com.selrivia.cms.CmsStandIn
import com.selrivia.cms.Start
import com.selrivia.common.AppState
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * The app as a TV starts it, against the CMS stand-in over a copy of its example folder; config.json
 * points the app at it before the repository loads.
 */
open class TestApp : App() {
    lateinit var cms: CmsStandIn

    override fun onCreate() {
        val folder = Files.createTempDirectory("cms").toFile()
        File("stubs/cms/example").copyRecursively(folder)
        cms = CmsStandIn(folder)
        Start.useCms(this, cms)
        seed(Start.profileDir(this), Start.filesDir(this))
        Start.networkOn(this)
        super.onCreate()
    }

    /** Files the device has from earlier runs. */
    open fun seed(profile: File, files: File) {}
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-mdpi", application = TestApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {
    val app: TestApp get() = RuntimeEnvironment.getApplication() as TestApp
    val cms: CmsStandIn get() = app.cms
    val profile: File get() = Start.profileDir(app)
    val files: File get() = Start.filesDir(app)
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** Starts MainActivity once the repository has loaded its config, as a TV would some time after the process. */
    fun launch(): MainActivity {
        waitUntil { (app.repository.appState.value ?: AppState.INIT) >= AppState.LOADED }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Runs the main looper and real time together until the condition holds. */
    fun waitUntil(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $seconds s")
            idle(100)
        }
    }

    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }

    fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A remote key, through the window as the system delivers it (so arrows move the focus). */
    fun remoteKey(code: Int) {
        val root = activity.window.decorView.viewRootImpl
        val t = SystemClock.uptimeMillis()
        root.dispatchInputEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        idle(50)
        root.dispatchInputEvent(KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0))
        idle(50)
    }

    fun <T : View> view(id: Int): T? = activity.findViewById(id)

    fun state(): AppState? = app.repository.appState.value

    @After
    fun closeCms() {
        cms.close()
    }
}

fun Context.text(file: File): String = if (file.isFile) file.readText() else ""
