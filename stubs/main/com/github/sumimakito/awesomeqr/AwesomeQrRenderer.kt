// Stand-in for the AwesomeQRCode library (com.github.sumimakito.awesomeqr), which no registry here
// serves: encodes the content with ZXing and paints the modules into a square bitmap.
package com.github.sumimakito.awesomeqr

import android.graphics.Bitmap
import com.github.sumimakito.awesomeqr.option.RenderOption
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.floor

object AwesomeQrRenderer {
    /** Quiet zone around the code, in modules (the QR standard asks for 4). */
    private const val QUIET_ZONE = 4

    /**
     * Renders on a new thread, then calls onSuccess with the still bitmap, or onError with what
     * went wrong (empty content, size not positive, content too long), on that same thread.
     */
    @JvmStatic
    fun renderAsync(option: RenderOption, onSuccess: (RenderResult) -> Unit, onError: (Exception) -> Unit) {
        Thread({
            val result = try {
                RenderResult(render(option), RenderResult.OutputType.Still)
            } catch (e: Exception) {
                onError(e)
                return@Thread
            }
            onSuccess(result)
        }, "awesome-qr-render").start()
    }

    private fun render(option: RenderOption): Bitmap {
        val size = option.size
        require(size > 0) { "size must be positive, was $size" }
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0,
        )
        val matrix = QRCodeWriter().encode(option.content, BarcodeFormat.QR_CODE, 0, 0, hints)
        val n = matrix.width
        val modulesAcross = n + 2 * QUIET_ZONE
        val half = option.patternScale.coerceIn(0.05f, 1f) / 2f
        val colors = option.color
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val fy = y.toDouble() * modulesAcross / size
            val my = floor(fy).toInt() - QUIET_ZONE
            for (x in 0 until size) {
                val fx = x.toDouble() * modulesAcross / size
                val mx = floor(fx).toInt() - QUIET_ZONE
                pixels[y * size + x] = when {
                    mx !in 0 until n || my !in 0 until n -> colors.background
                    !matrix.get(mx, my) -> colors.light
                    isFinder(mx, my, n) -> colors.dark
                    else -> {
                        // position inside the module, from its centre
                        val dx = fx - floor(fx) - 0.5
                        val dy = fy - floor(fy) - 0.5
                        val inside = if (option.roundedPatterns) dx * dx + dy * dy <= half * half
                        else dx in -half.toDouble()..half.toDouble() && dy in -half.toDouble()..half.toDouble()
                        if (inside) colors.dark else colors.light
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    /** The three 7x7 corner squares scanners locate the code by. */
    private fun isFinder(x: Int, y: Int, n: Int) =
        (x < 7 && y < 7) || (x >= n - 7 && y < 7) || (x < 7 && y >= n - 7)
}
