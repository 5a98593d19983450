// Stand-in for the AwesomeQRCode library (com.github.sumimakito.awesomeqr), which no registry here
// serves: the colours of a rendered QR code, as ARGB ints.
package com.github.sumimakito.awesomeqr.option.color

/**
 * dark paints the dark modules, light the light modules, background the quiet zone around the
 * code. auto (picking colours from a background image) has no effect here: this stand-in draws no
 * background images.
 */
class Color(var auto: Boolean = false) {
    var light: Int = 0xffffffff.toInt()
    var dark: Int = 0xff000000.toInt()
    var background: Int = 0xffffffff.toInt()
}
