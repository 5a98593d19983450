// Stand-in for the AutoFitTextView library (com.lb.auto_fit_textview), which no registry here
// serves: a TextView that shrinks its text until it fits its bounds.
package com.lb.auto_fit_textview

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

/**
 * The text size set in the layout or by setTextSize is the largest used; when the text does not
 * fit the view's width, height and maxLines at that size, the largest smaller size that fits is
 * used instead, down to 8sp. Checked again when the text, the size or the view's size changes.
 */
open class AutoResizeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : TextView(context, attrs, defStyleAttr) {

    // TextView's constructor calls onTextChanged before these are set, hence the ready flag.
    private var ready = false
    private var maxTextSize = textSize
    private val minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, resources.displayMetrics)
    private var adjusting = false

    init {
        ready = true
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        if (!adjusting) {
            maxTextSize = textSize
            fit()
        }
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        if (ready) fit()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) fit()
    }

    private fun fit() {
        val width = width - compoundPaddingLeft - compoundPaddingRight
        val height = height - compoundPaddingTop - compoundPaddingBottom
        if (!ready || width <= 0 || height <= 0) return
        val shown = transformationMethod?.getTransformation(text, this) ?: text ?: ""
        var size = maxTextSize
        if (!fits(shown, size, width, height)) {
            // binary search for the largest size that fits, to half a pixel
            var low = minTextSize
            var high = maxTextSize
            while (high - low > 0.5f) {
                val mid = (low + high) / 2
                if (fits(shown, mid, width, height)) low = mid else high = mid
            }
            size = low
        }
        if (size != textSize) {
            adjusting = true
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
            adjusting = false
        }
    }

    private fun fits(text: CharSequence, size: Float, width: Int, height: Int): Boolean {
        if (text.isEmpty()) return true
        val paint = TextPaint(paint).apply { textSize = size }
        @Suppress("DEPRECATION")
        val layout = StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
            lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)
        if (maxLines in 0 until layout.lineCount) return false
        if (layout.height > height) return false
        return (0 until layout.lineCount).all { layout.getLineWidth(it) <= width }
    }
}
