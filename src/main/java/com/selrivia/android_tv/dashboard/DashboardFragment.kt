/*
 * Shows details of the media selected on the dashboard, taken from the activity-scoped
 * LiveViewModel. Each dashboardMedia change fills the title, badge and description at once, while
 * the preview image is debounced: a Timer fires UpdatePreviewTask, which posts updatePreview back
 * through _handler so Glide runs on the handler's looper. View access goes through _binding, which
 * exists only between onViewCreated and onDestroyView. onResume tells both the hosting
 * LiveAppNavigator and the view model that the dashboard is shown.
 */
package com.selrivia.android_tv.dashboard

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.selrivia.android_tv.App
import com.selrivia.android_tv.R
import com.selrivia.android_tv.common.LiveAppNavigator
import com.selrivia.android_tv.common.LiveViewModel
import com.selrivia.android_tv.databinding.FragmentDashboardBinding
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DashboardFragment : Fragment() {
    /**
     * Non-null only between onViewCreated and onDestroyView, which is why the observer and
     * updatePreview use safe calls.
     */
    private var _binding: FragmentDashboardBinding? = null
    private lateinit var _viewModel: LiveViewModel

    private val _handler = Handler()
    private var _previewTimer: Timer? = null
    /**
     * Read when the timer task fires, so a later selection within the delay replaces the URL that
     * gets loaded.
     */
    private var _previewUrl: String = ""
    private var _defaultCardImage: Drawable? = null

    companion object {
        /**
         * Milliseconds; three selections 100 ms apart load only the third, 300 ms after it
         * arrives.
         */
        private const val BACKGROUND_UPDATE_DELAY = 300
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _defaultCardImage = context?.let { ContextCompat.getDrawable(it, R.drawable.def_preview) }

        _viewModel = ViewModelProvider(requireActivity()).get(LiveViewModel::class.java)
        // Observed with the fragment, not its view, as lifecycle owner, so callbacks can arrive
        // while _binding is null and then skip the view updates.
        _viewModel.dashboardMedia.observe(this, { media ->
            if (media != null) {
                _previewUrl = media.previewUrl ?: ""
                // An empty URL schedules nothing, leaving the current preview image in place.
                if (_previewUrl != "")
                    startPreviewTimer()
            }
            else
                _previewUrl = ""

            _binding?.selectedMediaTitle?.text = _viewModel.getMediaTitle(media)

            val badgeText = _viewModel.getMediaBadge(media)

            if (badgeText.isEmpty())
                // INVISIBLE keeps the badge's layout space, so neighbouring views do not shift.
                _binding?.selectedMediaBadge?.visibility = View.INVISIBLE
            else {
                _binding?.selectedMediaBadge?.visibility = View.VISIBLE
                _binding?.selectedMediaBadge?.text = badgeText
            }

            _binding?.selectedMediaDescription?.text = _viewModel.getMediaDescription(media)
        })
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_dashboard, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _binding = FragmentDashboardBinding.bind(view)

        // sendLogsToserver blocks until the upload returns, so the click hands it to an IO thread.
        val repository = (requireActivity().application as App).repository
        _binding!!.senLogButton.setOnClickListener {
            CoroutineScope(Dispatchers.IO).launch { repository.sendLogsToserver() }
        }
    }

    override fun onResume() {
        super.onResume()

        (requireActivity() as LiveAppNavigator).let {
            it.dashboardIsShown()
        }
        _viewModel.dashboardIsShown()
    }

    override fun onDestroyView() {
        // Cleared before the view is destroyed so later observer or timer callbacks touch no stale
        // views.
        _binding = null
        super.onDestroyView()
    }

    // Delays loading the preview so rapid selection changes only load the last one
    private fun startPreviewTimer() {
        // Cancelling the old timer discards its pending task, so only the newest selection loads.
        _previewTimer?.cancel()
        _previewTimer = Timer()
        _previewTimer!!.schedule(UpdatePreviewTask(), BACKGROUND_UPDATE_DELAY.toLong())
    }

    private fun updatePreview() {
        _binding?.venueItemPreview?.let {
            Glide.with(requireActivity())
                    .load(_previewUrl).placeholder(R.drawable.def_preview)
                    .centerCrop()
                    .error(_defaultCardImage)
                    .into(it)
        }
        // The single scheduled task has run, so cancelling ends the timer's thread.
        _previewTimer?.cancel()
    }

    private inner class UpdatePreviewTask : TimerTask() {
        override fun run() {
            // TimerTask runs on the timer's own thread, so posting moves the Glide and view work
            // onto _handler's looper.
            _handler.post { updatePreview() }
        }
    }
}
