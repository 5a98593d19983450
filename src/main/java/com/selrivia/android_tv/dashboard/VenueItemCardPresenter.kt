/*
 * Turns Media items into VenueItemCardView cards for a Leanback row. onCreateViewHolder builds a
 * card with a fixed image area and loads the fallback drawable into a field that later binds
 * reuse. onBindViewHolder sets the title and thumbnail. It also compares the item with the view
 * model's lastVenueItemFocused, which VenuesFragment sets on click, and gives focus back to the
 * matching card after a short delay.
 */
package com.selrivia.android_tv.dashboard

import android.graphics.drawable.Drawable
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.selrivia.android_tv.R
import com.selrivia.android_tv.common.LiveViewModel
import com.selrivia.common.repository.models.Media
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class VenueItemCardPresenter(val viewModel: LiveViewModel) : Presenter() {

    companion object {

        private val TAG by lazy { "VenueItemCardPresenter" }
    }

    /**
     * Set again on every onCreateViewHolder and read by each later bind as Glide's error image; it
     * stays null until the first card is created.
     */
    private var _defaultCardImage: Drawable? = null
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        _defaultCardImage = ContextCompat.getDrawable(
            parent.context,
            R.drawable.def_preview
        )

        val cardView: VenueItemCardView = VenueItemCardView(parent.context, null, 0)
        // 360 by 202 gives about a 16:9 image area (360 / 202 ≈ 1.78).
        cardView.setMainImageDimensions(360, 202)

        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {

        // The row adapters in VenuesFragment hold only Media; any other item type throws
        // ClassCastException here.
        val media = item as Media

        // On a drag the card takes focus, so the Leanback selection follows the touch; returning
        // false leaves the event unconsumed, so click handling still runs.
        viewHolder.view.setOnTouchListener { v, e ->
            if (e.action == MotionEvent.ACTION_MOVE) {
                Timber.d("card is moved")
                v.requestFocus()
            }
            false
        }

        Log.d(TAG, "onBindViewHolder: ${media.id} ${viewModel.lastVenueItemFocused}")
        if (viewModel.lastVenueItemFocused != null) {
            // The 200 ms delay lets the rebuilt row lay out before focus is requested on the card
            // that was last clicked.
            if (item == viewModel.lastVenueItemFocused) {
                MainScope().launch {
                    delay(200)
                    viewHolder.view.requestFocus()
                }
            }
        }

        // A null title shows as empty text rather than "null".
        val title = media.title ?: ""

        (viewHolder.view as VenueItemCardView).run {
            this.title = title

            // def_thumbnail shows while loading, and _defaultCardImage replaces the image if the
            // load fails.
            Glide
                .with(viewHolder.view.context)
                .load(media.thumbnailUrl)
                .placeholder(R.drawable.def_thumbnail)
                .centerCrop()
                .error(_defaultCardImage)
                .into(imageView)
        }

    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {

    }
}
