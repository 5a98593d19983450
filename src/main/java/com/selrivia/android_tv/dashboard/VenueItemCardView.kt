/*
 * A Leanback card that inflates its layout into itself and exposes the image view and the title
 * text. Selection shows a border and turns the title from white to green. The init block must run
 * buildCardView before anything else, because the title setter and the overridden setSelected both
 * read views that are bound there.
 */
package com.selrivia.android_tv.dashboard

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.leanback.widget.BaseCardView
import com.selrivia.android_tv.R

class VenueItemCardView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) :
    BaseCardView(context, attrs, defStyleAttr) {


    /**
     * Bound in buildCardView; reading any of these before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mLayout: ConstraintLayout
    private lateinit var mImageView: ImageView
    private lateinit var mTitleView: TextView
    private lateinit var mSelectedBorder: View

    val imageView: ImageView
        get() = mImageView

    var title: String
        get() = mTitleView.text.toString()
        set(value) {
            mTitleView.text = value
        }

    init {
        // Must come first: the isSelected assignment below calls the overridden setSelected, which
        // reads mSelectedBorder and mTitleView.
        buildCardView()
        isSelected = false
        title = ""
    }

    private fun buildCardView() {
        isClickable = true
        isFocusable = true
        // Focusable in touch mode so the presenter's drag listener can move focus onto the card.
        isFocusableInTouchMode = true

        val inflater = LayoutInflater.from(context)
        // Inflating with this as root attaches the layout's views directly to the card, so
        // findViewById below finds them.
        inflater.inflate(R.layout.venue_item_card_view, this)

        mImageView = findViewById(R.id.card_image)
        mLayout = findViewById(R.id.venue_card_layout)
        mTitleView = findViewById(R.id.title_text)
        mSelectedBorder = findViewById(R.id.selection)
    }

    fun setMainImageDimensions(width: Int, height: Int) {
        // Sizes the inner ConstraintLayout rather than the card itself; for example, 360 by 202
        // from the presenter.
        val layoutParams: ViewGroup.LayoutParams = mLayout.getLayoutParams()
        layoutParams.width = width
        layoutParams.height = height
        mLayout.setLayoutParams(layoutParams)
    }

    override fun setSelected(selected: Boolean) {
        // INVISIBLE rather than GONE keeps the border's space, so the card's layout does not shift
        // when selection changes.
        mSelectedBorder.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        if (selected) {
            mTitleView.setTextColor(resources.getColor(R.color.selrivia_green))
        } else {
            mTitleView.setTextColor(resources.getColor(R.color.lb_tv_white))
        }

        super.setSelected(selected)
    }
}
