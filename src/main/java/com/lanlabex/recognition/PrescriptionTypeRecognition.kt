/*
 * Determines the prescription type by searching the OCR blocks for each type's identifier texts,
 * in enum declaration order. Only when none matches does it compare the mean hue of a central crop
 * of the photo with each type's hue ranges. Either path falls back to unknown.
 */
package com.lanlabex.recognition

import android.graphics.Bitmap
import android.graphics.Color
import com.google.mlkit.vision.text.Text
import com.lanlabex.model.PrescriptionType

class PrescriptionTypeRecognition {

    /**
     * MARK: - Public methods
     */
    fun getPrescriptionType(blocks: List<Text.TextBlock>, bitmap: Bitmap): PrescriptionType {
        val prescriptionType = checkIdentifiers(blocks)
        if (prescriptionType != PrescriptionType.unknown) return prescriptionType
        return checkColorsForIdentification(bitmap)
    }

    /**
     * MARK: - Private methods
     */
    private fun checkIdentifiers(blocks: List<Text.TextBlock>): PrescriptionType {
        PrescriptionType.values().forEach { type ->
            type.identifier
                .forEach {
                    if (blocks.anyBlockContainsText(it)) return type
                }
        }
        return PrescriptionType.unknown
    }

    private fun checkColorsForIdentification(bitmap: Bitmap): PrescriptionType {
        val hue = getMeanHueValueOfBitmap(bitmap)

        PrescriptionType.values().forEach { type ->
            type.hueRange.forEach { range ->
                if (range.contains(hue)) return type
            }
        }

        return PrescriptionType.unknown
    }

    /**
     * Both sides drop spaces and read 'l' as 'i'; 'ü' becomes 'u' only in the block text.
     */
    private fun List<Text.TextBlock>.anyBlockContainsText(text: String) =
        any { it.text.lowercase().replace(" ", "").replace("l", "i").replace("ü", "u").contains(text.lowercase().replace(" ", "").replace("l", "i")) }

    /**
     * Averages each RGB channel over the crop using integer division, then converts that mean
     * colour to HSV and returns the hue in degrees from 0 up to 360. At most 40,000 pixels × 255
     * keeps each sum within Int.
     */
    private fun getMeanHueValueOfBitmap(bitmap: Bitmap): Float {
        val cropped = bitmap.getCroppedCenter()
        val size = cropped.width * cropped.height
        val pixels = IntArray(size)

        var rMean = 0
        var gMean = 0
        var bMean = 0
        cropped.getPixels(pixels, 0, cropped.width, 0, 0, cropped.width, cropped.height)
        pixels.indices.forEach { i ->
            val color = pixels[i]
            rMean += Color.red(color)
            gMean += Color.green(color)
            bMean += Color.blue(color)
        }
        rMean /= size
        gMean /= size
        bMean /= size
        val hsv = FloatArray(3)
        Color.RGBToHSV(rMean, gMean, bMean, hsv)
        return hsv[0]
    }

    /**
     * Takes up to 200×200 pixels from the centre and uses shorter sides whole; for example, the
     * crop of a 1080×1920 bitmap starts at (440, 860).
     */
    private fun Bitmap.getCroppedCenter(): Bitmap {
        val heightValue = 200
        val widthValue = 200
        val width = if (this.width < widthValue) this.width else widthValue
        val height = if (this.height < heightValue) this.height else heightValue

        return Bitmap.createBitmap(this,
            (this.width / 2) - (width / 2),
            (this.height / 2) - (height / 2),
            width,
            height)
    }
}
