/*
 * Shows the dashboard as Leanback rows, one per venue, each holding that venue's Media cards. The
 * activity-scoped LiveViewModel is fetched in onCreateView, listeners are set in onViewCreated,
 * and the dashboard is observed from onResume with the view lifecycle owner. Each emission
 * rebuilds every row through buildDashboard. Selecting a card forwards it to selectMedia. A click
 * plays it only while the fragment is resumed and stores it as lastVenueItemFocused, which the
 * card presenter uses to restore focus.
 */
package com.selrivia.android_tv.dashboard

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.selrivia.android_tv.common.LiveViewModel
import com.selrivia.common.repository.models.Dashboard
import com.selrivia.common.repository.models.Media
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class VenuesFragment() : RowsSupportFragment() {

    companion object {

        private const val TAG = "VenuesFragment"
    }

    private var _rootView: View? = null
    /**
     * Scoped to the activity, so it is the same instance other fragments of that activity get; it
     * is set in onCreateView and must not be read before that.
     */
    private lateinit var _viewModel: LiveViewModel
    // One observer for the view's life: a later resume observes it again and adds nothing.
    private val dashboardObserver = Observer<Dashboard?> { dashboard -> buildDashboard(dashboard) }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            val media = item as Media
            Timber.d("media to play: ${media.id}")

            // Clicks that arrive between onPause and onResume are ignored and do not change the
            // remembered card.
            if (isResume) {
                _viewModel.playDemoMedia(media)
                _viewModel.lastVenueItemFocused = media
            }

        }
    }

    /**
     * True only between onResume and onPause.
     */
    private var isResume = false

    private inner class ItemViewSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {

            // The item may be null or a non-Media value; only Media is forwarded.
            if (item is Media) {
                _viewModel.selectMedia(item)
            }

            Log.d(TAG, "onItemSelected: ")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: ")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView: ")

        _viewModel = ViewModelProvider(requireActivity()).get(LiveViewModel::class.java)

        return super.onCreateView(inflater, container, savedInstanceState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        _rootView = view
        // Runs after _rootView is set, since the delayed focus request reads it.
        requestFirstFocus()
        Log.d(TAG, "onViewCreated: ")

        setupEventListeners()
    }

    override fun setSelectedPosition(position: Int) {
        super.setSelectedPosition(position)


    }

    override fun getSelectedPosition(): Int {
        Log.d(TAG, "getSelectedPosition: ")

        return super.getSelectedPosition()
    }

    private fun setupEventListeners() {
        onItemViewClickedListener = ItemViewClickedListener()
        onItemViewSelectedListener = ItemViewSelectedListener()
    }

    private fun buildDashboard(dashboard: Dashboard?) {

        // A null emission leaves the current rows in place.
        if (dashboard == null) return

        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        // One presenter is shared by all rows, so every card reads the same view model.
        val cardPresenter = VenueItemCardPresenter(_viewModel)

        for (venue in dashboard.venues) {
            val listRowAdapter = ArrayObjectAdapter(cardPresenter)
            // A venue with a null playlist or media list still gets a row, with a header and no
            // cards; each added Media is tagged with its venue id.
            venue.playlist?.media?.forEach { it ->
                listRowAdapter.add(it)
                it.tag = venue.id
            }

            Timber.d("venue added: ${venue.title}" )

            val headerItem = HeaderItem(venue.id, venue.title)
            rowsAdapter.add(ListRow(headerItem, listRowAdapter))
        }

        // Replacing the adapter drops the previous rows, so cards are rebound and the presenter's
        // focus restore can run.
        adapter = rowsAdapter
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, "onResume: ")

        isResume = true

        // LiveData delivers its current value once the observer becomes active, so the rows are
        // built from the latest dashboard on every resume.
        _viewModel.dashboard.observe(viewLifecycleOwner, dashboardObserver)
    }

    override fun onPause() {
        super.onPause()

        Log.d(TAG, "onPause: ")

        isResume = false
    }

    private fun requestFirstFocus() {

        MainScope().launch {
            // The 100 ms delay lets the view attach before focus is requested; a null _rootView is
            // skipped.
            delay(100)
            _rootView?.requestFocus()
        }

    }

}
