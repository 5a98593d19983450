// Stand-in for the AwesomeQRCode library (com.github.sumimakito.awesomeqr), which no registry here
// serves: a rendered QR code. This stand-in only renders still images.
package com.github.sumimakito.awesomeqr

import android.graphics.Bitmap

class RenderResult(val bitmap: Bitmap?, val type: OutputType) {
    enum class OutputType { Still, GIF }
}
