// Stand-in for ML Kit's barcode scanning, which is native phone code: it hands the picture (a
// bitmap's pixels, or a camera frame's Y plane) on to ZXing and reads every Data Matrix code in it.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.Closeable
import kotlin.math.min

class BarcodeScannerOptions private constructor(val formats: List<Int>) {
    class Builder {
        private var formats = listOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = listOf(format) + moreFormats.toList() }

        fun build() = BarcodeScannerOptions(formats)
    }
}

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZXingScanner(options)
}

private class ZXingScanner(options: BarcodeScannerOptions) : BarcodeScanner {
    /**
     * Only Data Matrix is ever asked of ZXing, and other requested formats are dropped, whereas ML
     * Kit reads every format set in the options.
     */
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to options.formats.filter { it == Barcode.FORMAT_DATA_MATRIX }.map { BarcodeFormat.DATA_MATRIX },
        DecodeHintType.TRY_HARDER to true,
    )

    /**
     * The task is already complete when it is returned, holding the codes or the exception; ML
     * Kit's task runs in the background.
     */
    override fun process(image: InputImage): Task<List<Barcode>> =
        try {
            Tasks.forResult(readAll(luminance(image)))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    // ZXing holds nothing to let go of.
    override fun close() {}

    private fun luminance(image: InputImage): LuminanceSource {
        val bitmap = image.uprightBitmap()
        if (bitmap != null) {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        }
        // A camera frame's rotationDegrees is ignored here and only its Y plane is read, whereas
        // ML Kit turns the frame by that rotation.
        val frame = image.mediaImage!!
        val plane = frame.planes[0]
        val luma = ByteArray(plane.buffer.remaining()).also { plane.buffer.duplicate().get(it) }
        return PlanarYUVLuminanceSource(luma, plane.rowStride, frame.height, 0, 0, frame.width, frame.height, false)
    }

    /**
     * ZXing finds a Data Matrix code around the middle of what it is given, so windows of falling
     * sizes, a quarter of their size apart, are read in turn; a code read twice is kept once.
     */
    private fun readAll(source: LuminanceSource): List<Barcode> {
        val codes = mutableListOf<Barcode>()
        var window = maxOf(source.width, source.height)
        while (window >= 64) {
            for (top in 0..maxOf(0, source.height - window / 2) step window / 4) {
                for (left in 0..maxOf(0, source.width - window / 2) step window / 4) {
                    val width = min(window, source.width - left)
                    val height = min(window, source.height - top)
                    val result = try {
                        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source.crop(left, top, width, height))), hints)
                    } catch (e: ReaderException) {
                        continue
                    }
                    val xs = result.resultPoints.map { left + it.x.toInt() }
                    val ys = result.resultPoints.map { top + it.y.toInt() }
                    val box = Rect(xs.min(), ys.min(), xs.max(), ys.max())
                    if (codes.none { it.rawValue == result.text && Rect.intersects(it.boundingBox!!, box) }) {
                        codes += Barcode(result.text, box)
                    }
                }
            }
            window /= 2
        }
        return codes
    }
}
