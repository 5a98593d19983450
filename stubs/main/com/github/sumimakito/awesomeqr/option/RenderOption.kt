// Stand-in for the AwesomeQRCode library (com.github.sumimakito.awesomeqr), which no registry here
// serves: what to encode and how to draw it.
package com.github.sumimakito.awesomeqr.option

import com.github.sumimakito.awesomeqr.option.color.Color

class RenderOption {
    /** Text encoded in the code. */
    var content: String = ""
    /** Width and height of the bitmap in pixels. */
    var size: Int = 800
    var color: Color = Color()
    /** Share of a module's width its dark dot covers, in (0, 1]; the finder patterns stay full. */
    var patternScale: Float = 1.0f
    /** Draw dark modules as dots instead of squares (finder patterns stay square). */
    var roundedPatterns: Boolean = false
}
