/*
 * Hosts the app's main screen. It builds a LiveViewModel from the application's repository, keeps
 * the display awake in immersive full screen, and swaps the dashboard and player fragments in the
 * content container as the view model's app state changes. LiveData observers also drive an intro
 * splash animation with a skip button, a delayed update dialog and the screen orientation taken
 * from settings. The flags _introIsLoading, _dashboardMode and _isFullScreen are shared by the
 * observers, the animation callbacks and the navigation methods. onCreate also enqueues
 * LogDelWorker to run every three hours.
 */
package com.selrivia.android_tv

import android.animation.Animator
import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.whenStarted
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.selrivia.android_tv.common.LiveAppNavigator
import com.selrivia.android_tv.common.LiveViewModel
import com.selrivia.android_tv.common.LiveViewModelFactory
import com.selrivia.android_tv.dashboard.DashboardFragment
import com.selrivia.android_tv.databinding.ActivityMainBinding
import com.selrivia.android_tv.player.PlayerFragment
import com.selrivia.android_tv.player.UpdateAppCustomDialog
import com.selrivia.android_tv.worker.LogDelWorker
import com.selrivia.common.AppState
import com.selrivia.common.repository.Repository
import com.selrivia.common.repository.models.OrientType
import com.selrivia.common.repository.models.SettingsArguments
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class MainActivity : FragmentActivity(), LiveAppNavigator {

    companion object {
        const val TAG = "MainActivity"
        const val DASHBOARD_FRAGMENT = "DASHBOARD"
        const val PLAYER_FRAGMENT = "PLAYER"
        const val UPDATE_REQUEST_CODE = 1113
    }

    /**
     * Assigned first thing in onCreate, before any observer or listener is registered, because
     * every callback below reads it.
     */
    private lateinit var viewModel: LiveViewModel

    /**
     * Set to true by navigateDashboard and dashboardIsShown, and to false by navigateProdPlayer
     * and playerIsShown; while true, navigateDashboard does not replace the dashboard again.
     */
    private var _dashboardMode = false
    /**
     * True from a showIntro(true) emission until the splash reports onAnimationStart, so repeated
     * true values in that window do not restart playAnimation.
     */
    private var _introIsLoading = false
    /**
     * Records which system UI flag set was applied last; toggle reads it to choose the other set.
     */
    private var _isFullScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get the ViewModel.
        val selriviaLiveRepository: Repository = (application as App).repository
        val viewModelFactory = LiveViewModelFactory(selriviaLiveRepository)
        viewModel = ViewModelProvider(
            this,
            viewModelFactory
        ).get(LiveViewModel::class.java)

        // The window stays awake while it is visible, so the display does not sleep during
        // playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUI()

        // Inflated before updateLoadingControls and before the observers, which all touch the
        // binding's views.
        _binding = ActivityMainBinding.inflate(
            layoutInflater
        )
        setContentView(_binding.root)

        // No state may have arrived yet; updateLoadingControls then treats the state as INIT.
        updateLoadingControls()

        // Binding to state
        viewModel.appState.observe(this, Observer
        { state: AppState ->
            Timber.d("viewmodel state is changed: " + state.name)
            updateLoadingControls()
            // Any other state only refreshes the loading controls and leaves the current fragment
            // in place.
            when (state) {
                AppState.VENUE_DASHBOARD -> navigateDashboard()
                AppState.DEMO_CONTENT_PLAYER -> navigateDemoPlayer()
                AppState.PROD_CONTENT_PLAYER -> navigateProdPlayer()
                else -> {}
            }
        })

        viewModel.showIntro.observe(this, Observer
        { show: Boolean ->
            if (show) {
                if(_introIsLoading) return@Observer
                _introIsLoading = true
                _binding.startupSplash.visibility = View.VISIBLE
                _binding.startupSplash.playAnimation()
                // The content container is hidden while the splash plays, so it cannot show or
                // take focus behind it.
                _binding.contentContainer.visibility = View.GONE
            }
            else {
                // INVISIBLE keeps the splash's layout space, while GONE removes the skip button
                // from layout.
                _binding.startupSplash.visibility = View.INVISIBLE
                _binding.skipVideo.visibility = View.GONE
                _binding.contentContainer.visibility = View.VISIBLE
            }
            updateLoadingControls()
        })

        viewModel.showUpdateDialog.observe(this, Observer
        { show: Boolean ->
            if (show) {
                // The dialog is shown one second later on the main thread, once the activity is
                // started: a stopped one shows it on its next start, a destroyed one drops it.
                uiScope.launch {
                    delay(1000)
                    whenStarted { showUpdateDialog() }
                }
            }
        })

        // Null settings are ignored, and each non-null emission applies its orientation again.
        viewModel.settingsLive.observe(this,  { settings: SettingsArguments? ->
            if (settings != null) {
                checkSettings(settings)
            }
        })

        // A click on the root view switches between full screen and showing the navigation bar.
        _binding.root.setOnClickListener { toggle() }

        _binding.skipVideo.setOnClickListener {
            skipIntro()
        }

        _binding.startupSplash.addAnimatorListener(object : Animator.AnimatorListener {
            // The skip button becomes visible and takes focus only once playback really starts, so
            // a confirm key can then reach it.
            override fun onAnimationStart(animation: Animator) {
                _binding.contentContainer.clearFocus()
                _introIsLoading = false
                updateLoadingControls()
                _binding.startupSplash.invalidate()
                _binding.skipVideo.visibility = View.VISIBLE
                _binding.skipVideo.requestFocus()
            }

            override fun onAnimationEnd(animation: Animator) {
                try {
                    // Marks the intro as shown in the view model, then hands visibility and focus
                    // back to the content container.
                    viewModel.introIsShown = true
                    _binding.startupSplash.visibility = View.INVISIBLE
                    _binding.skipVideo.visibility = View.INVISIBLE
                    updateLoadingControls()
                    _binding.contentContainer.requestFocus()
                    _binding.contentContainer.visibility = View.VISIBLE
                } catch (e: Exception) {
                    e.toString()
                }
            }

            // Does the same as onAnimationEnd, except that it does not move focus; skipIntro
            // cancels the animation and requests focus itself.
            override fun onAnimationCancel(animation: Animator) {
                viewModel.introIsShown = true
                _binding.startupSplash.visibility = View.INVISIBLE
                _binding.skipVideo.visibility = View.INVISIBLE
                updateLoadingControls()
                _binding.contentContainer.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })

        runDelLogWorkPeriod()

        Timber.d("lifecycle -> onCreate")
    } //onCreate

    private fun updateLoadingControls() {
        // AppState values are compared by declaration order, and a null value counts as INIT; the
        // logo, the connecting label and the status stay visible for every state declared before
        // CONNECTED.
        val state = viewModel.appState.value ?: AppState.INIT
        _binding.logoImage.visibility = if (state < AppState.CONNECTED) View.VISIBLE else View.INVISIBLE
        _binding.connecting.visibility = if (state < AppState.CONNECTED) View.VISIBLE else View.INVISIBLE
        _binding.startupStatus.visibility = if (state < AppState.CONNECTED) View.VISIBLE else View.INVISIBLE
        _binding.startupStatus.invalidate()
    }

    /**
     * Reached from the skip button and from confirm keys in onKeyUp while the splash is visible.
     */
    private fun skipIntro() {
        _binding.startupSplash.cancelAnimation()
        _binding.skipVideo.visibility = View.INVISIBLE
        _binding.startupSplash.visibility = View.INVISIBLE
        _binding.contentContainer.requestFocus()
    }

    override fun onResume() {
        super.onResume()

        // The immersive flags are applied again on every resume, not only in onCreate.
        hideSystemUI()

        Timber.d("lifecycle -> onResume")

        // Logs to the server only when a state is set and that state is declared after LOADED; a
        // null state is skipped.
        if (viewModel.appState.value != null) if (viewModel.appState.value!! > AppState.LOADED)
            viewModel.logInfoToServ("app is on a screen. Ver.2.1.13")

        viewModel.checkUpdateDialogShow()
    }

    override fun onStop() {
        super.onStop()
        viewModel.logInfoToServ("app is not on a screen")
        Timber.d("app is not on a screen")
    }

    override fun onDestroy() {
        Timber.d("app is destroyed")
        viewModel.logInfoToServ("app is destroyed")
        super.onDestroy()
    }

    /**
     * Declared here but assigned in onCreate; it is lateinit, so any read before inflation throws.
     */
    private lateinit var _binding: ActivityMainBinding

    // region LiveAppNavigator

    override fun navigateDashboard() {
        // Keeps a second dashboard state emission from replacing a dashboard that is already
        // showing.
        if (_dashboardMode) return
        _dashboardMode = true

        val fragment = DashboardFragment()
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        ft.replace(R.id.content_container, fragment)
        ft.commit()
    }

    override fun navigateDemoPlayer() {
        val fragment = PlayerFragment()
        // Removes any earlier entry named PLAYER, together with that entry, so repeated demo
        // navigation does not stack players; addToBackStack then lets back return to the previous
        // fragment.
        supportFragmentManager.popBackStack(PLAYER_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        ft.replace(R.id.content_container, fragment)
        ft.addToBackStack(PLAYER_FRAGMENT)
        ft.commit()
    }

    override fun navigateProdPlayer() {
        _dashboardMode = false
        val fragment = PlayerFragment()
        // Both named entries are cleared and this transaction is not added to the back stack, so
        // back from the production player pops no fragment entry.
        supportFragmentManager.popBackStack(DASHBOARD_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.popBackStack(PLAYER_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val ft = supportFragmentManager.beginTransaction()
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        ft.replace(R.id.content_container, fragment)
        ft.commit()
    }

    /**
     * Lets callers bring _dashboardMode in line with the fragment that is actually showing.
     */
    override fun dashboardIsShown() {
        _dashboardMode = true
    }

    override fun playerIsShown() {
        _dashboardMode = false
    }
    // endregion

    private fun checkDeviceTvType(): Boolean {
        // if running on a TV Device
        val uiModeManager = this.getSystemService(UI_MODE_SERVICE) as UiModeManager
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            Timber.d("Running on a TV Device. Ver. 2.1.13")
            return true
        } else {
            Timber.d("Running on a non-TV Device. Ver. 2.1.13")
            return false
        }
    }

    /** Enters sticky immersive mode with the status and navigation bars hidden. */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)
        _isFullScreen = true
    }

    // Shows the navigation bar; the status bar stays hidden.
    private fun showSystemUI() {
        // Same flags as hideSystemUI without the two HIDE_NAVIGATION flags, so the navigation bar
        // comes back while the status bar stays hidden.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)

        _isFullScreen = false
    }

    // Switches between the full screen and the navigation bar mode.
    private fun toggle() {
        // For example, after onCreate _isFullScreen is true, so the first click shows the
        // navigation bar and a second click hides it again.
        if (!_isFullScreen)
            hideSystemUI()
        else
            showSystemUI()
    }

    private val uiJob = Job()
    /**
     * Runs on the main thread; it is used only for the delayed update dialog, and whenStarted ties
     * the showing to this activity's lifecycle.
     */
    private val uiScope = CoroutineScope(uiJob + Dispatchers.Main)

    private fun runDelLogWorkPeriod() {

        val manager = WorkManager.getInstance(applicationContext)

        // Empty constraints, so the work runs whatever the network or charging state.
        val constraints = Constraints.Builder().build()

        val delLogRequest = PeriodicWorkRequest.Builder(LogDelWorker::class.java, 3, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()

        // onCreate runs for every new activity instance; KEEP leaves an already enqueued work with
        // this name and its three-hour period in place instead of replacing it.
        manager.enqueueUniquePeriodicWork("UNIQUE_WORK_NAME",
            ExistingPeriodicWorkPolicy.KEEP,
            delLogRequest)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Confirm keys skip the intro while it is playing
            if ((event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                 event.keyCode == KeyEvent.KEYCODE_SPACE ||
                 event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                 // Confirm keys are consumed only while the splash is visible; otherwise they go
                 // to the default handling.
                 if (_binding.startupSplash.visibility == View.VISIBLE) {
                     skipIntro()
                     return true
                 }
            }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {

        // The framework handles back first, popping a back stack entry or finishing; the app state
        // is then adjusted: the demo player cancels downloads and returns the state to the
        // dashboard.
        super.onBackPressed()
        if (viewModel.appState.value == AppState.DEMO_CONTENT_PLAYER) {
            viewModel.cancelDownloads()
            viewModel.setAppStateToDashboard()
        } else if (viewModel.appState.value == AppState.VENUE_DASHBOARD) {
            viewModel.cancelDownloads()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result of the update flow is only logged; nothing else depends on it.
        if (requestCode == UPDATE_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                Timber.d("Update flow failed! Result code: " + resultCode)
            } else {
                Timber.d("update request is ok")
            }
        }
    }

    internal fun showUpdateDialog() {
        val dialog: UpdateAppCustomDialog = UpdateAppCustomDialog()
        // The dialog is added to this activity's fragment manager under the tag "PlayerFragment".
        dialog.show(this.supportFragmentManager, "PlayerFragment")
    }

    private fun checkSettings(settings: SettingsArguments) {
        // Orientation values other than PORTRAIT and LANDSCAPE leave the orientation requested
        // earlier unchanged.
        if (settings.getOrientation() == OrientType.PORTRAIT) {
            setPortraitOrientation()
        } else if (settings.getOrientation() == OrientType.LANDSCAPE) {
            setLandscapeOrientation()
        }
    }

    private fun setLandscapeOrientation() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

    }

    private fun setPortraitOrientation() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
    }
}
