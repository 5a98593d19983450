/*
 * Shows a pairing screen with a lowercase pairing code and a QR code of the CMS redirect URL, both
 * read from an activity-scoped LiveViewModel. Observers registered in onCreate refresh the text
 * and re-render the QR whenever either value changes, and onViewCreated and onStart render again
 * from the current values. QR rendering runs on Dispatchers.Default and the bitmap is posted back
 * to Main, and every view access goes through the nullable binding so late callbacks do nothing
 * once the view is gone. Touching the screen records a CMS transition metric and opens the
 * redirect URL with an ACTION_VIEW intent.
 */
package com.selrivia.android_tv.dashboard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.github.sumimakito.awesomeqr.AwesomeQrRenderer
import com.github.sumimakito.awesomeqr.RenderResult
import com.github.sumimakito.awesomeqr.option.RenderOption
import com.github.sumimakito.awesomeqr.option.color.Color
import com.selrivia.android_tv.R
import com.selrivia.android_tv.common.LiveViewModel
import com.selrivia.android_tv.databinding.FragmentRegistrationCodeBinding
import com.selrivia.common.AppState
import io.sentry.Sentry
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class RegistrationCodeFragment : Fragment() {
    companion object {
        const val TAG = "Registration Code"
    }

    /**
     * Set in onViewCreated and cleared in onDestroyView; observer and renderer callbacks that
     * arrive while no view exists hit null and are skipped.
     */
    private var _binding: FragmentRegistrationCodeBinding? = null
    /**
     * Re-entry guard for divertToRegistration; it is true only while the browser intent is being
     * started.
     */
    private var _divertedToRegistration: Boolean = false
    private lateinit var _viewModel: LiveViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment shares one LiveViewModel instance with anything
        // else requesting it from the same activity.
        _viewModel = ViewModelProvider(requireActivity())[LiveViewModel::class.java]
        // The fragment, not its view, owns these observers, so values delivered before
        // onViewCreated find _binding null and change nothing.
        _viewModel.pairingCode.observe(this) {
            _binding?.pairingCode?.text = it.lowercase(Locale.getDefault())
        }
        // On a new URL the code text is rewritten from the current pairingCode as well, then the
        // QR is rendered for the new URL.
        _viewModel.cmsRedirectURL.observe(this) {
            _binding?.pairingCode?.text = _viewModel.pairingCode.value?.lowercase(Locale.getDefault())
            generatePairingQRC(it)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // No binding is made here; onViewCreated binds to this inflated view.
        return inflater.inflate(R.layout.fragment_registration_code, container, false)
    }

    fun setVideoMode() {
        // invalidate afterwards asks the registration widget to redraw over the new background.
        _binding?.view?.setBackgroundColor(Int.MIN_VALUE)
        _binding?.registrationWidget?.invalidate()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clickable but not focusable, so the root reacts to touch without taking D-pad focus.
        view.isClickable = true
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        _binding = FragmentRegistrationCodeBinding.bind(view)
        _binding?.root?.setOnClickListener{ divertToRegistration() }
        // ACTION_DOWN is always consumed, so a tap runs divertToRegistration once and not again
        // through the click listener.
        _binding?.root?.setOnTouchListener{v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { divertToRegistration(); true }
                else -> {
                    // Other actions return false and fall through to the view's own touch
                    // handling.
                    false
                }
            }
        }
        _binding?.registrationWidget?.isFocusable = false
        when (_viewModel.appState.value) {
            AppState.DEMO_CONTENT_PLAYER -> {}
            else -> {}
        }
        // Renders from the current values because the observers may have fired before the binding
        // existed.
        updateRegistrationCode()
    }

    private fun updateRegistrationCode(){
        // Runs on Main so the TextView is updated on the UI thread; the scope is not tied to the
        // fragment lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            _binding?.pairingCode?.text = _viewModel.pairingCode.value?.lowercase(Locale.getDefault())
            generatePairingQRC(_viewModel.cmsRedirectURL.value ?: "N/A")
        }
    }
    override fun onStart() {
        super.onStart()
        // An unset URL becomes an empty string, which generatePairingQRC ignores.
        generatePairingQRC(_viewModel.cmsRedirectURL.value ?: "")
    }
    override fun onDestroyView() {
        // Cleared before super so pending callbacks stop touching the destroyed view.
        _binding = null
        super.onDestroyView()
    }

    private fun divertToRegistration(): Boolean {
        if (_divertedToRegistration) return false
        // Recorded on every call that passes the guard, even when no URL exists and nothing opens.
        _viewModel.repository.metricsRouter.trackCMSTransition()
        // Returns true whenever a URL exists; if startActivity throws, for example because no app
        // handles ACTION_VIEW, the error goes to Sentry and the result is still true.
        return if (_viewModel.cmsRedirectURL.value != null) {
            _divertedToRegistration = true
            Timber.d("divert to CMS for autoregistration, url: ${_viewModel.cmsRedirectURL.value}")
            val url: Uri = Uri.parse(_viewModel.cmsRedirectURL.value)
            val launchBrowser = Intent(Intent.ACTION_VIEW, url)
            try {
                startActivity(launchBrowser)
            } catch (e: Exception) {
                Sentry.capture(e)
            }
            // Reset before returning, so the next tap can open the browser again.
            _divertedToRegistration = false
            true
        } else {
            _divertedToRegistration = false
            false
        }
    }
    private fun generatePairingQRC(pairingUrl: String){
        // Empty input returns early, leaving the previously shown QR bitmap in place.
        if (pairingUrl.isEmpty())
            return
        // Renders off the main thread; each call starts a new job in a fresh scope.
        CoroutineScope(Dispatchers.Default).launch {
            val renderOption = RenderOption().apply {
                content = pairingUrl
                size = 800
                color = Color(false).apply {
                    // Black dark modules on white light modules and background.
                    light = 0xffffffff.toInt()
                    dark = 0xff000000.toInt()
                    background = 0xffffffff.toInt()
                    auto = false
                }
                // Scale 1 with rounding off gives plain square modules.
                patternScale = 1.0f
                roundedPatterns = false
            }
            AwesomeQrRenderer.renderAsync(
                renderOption,
                {
                    // The ImageView is updated in a Main coroutine so the bitmap is set on the UI
                    // thread.
                    if (it.bitmap != null) {
                        CoroutineScope(
                            Dispatchers.Main
                        ).launch {
                            _binding?.qrcode?.setImageBitmap(it.bitmap)
                        }
                    } else {
                        // GIF output is not handled
                        when (it.type) {
                            RenderResult.OutputType.GIF -> {
                            }
                            else -> {
                            }
                        }
                    }
                },
                {
                    // Render failures are logged and sent to Sentry; the old QR image stays.
                    Timber.e("Qrcode error: $it")
                    Sentry.capture(it)
                }
            )
        }
    }
}
