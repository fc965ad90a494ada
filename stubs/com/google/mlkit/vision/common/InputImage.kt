// Stand-in for ML Kit, whose recognisers are native phone code: the image that they are handed.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image

/**
 * This stub accepts any rotation; ML Kit rejects all but 0, 90, 180 and 270.
 */
class InputImage private constructor(val bitmapInternal: Bitmap?, val mediaImage: Image?, val rotationDegrees: Int) {
    /** The bitmap turned upright, as the recognisers read it. */
    internal fun uprightBitmap(): Bitmap? = bitmapInternal?.let {
        if (rotationDegrees == 0) it
        else Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)
    }

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, null, rotationDegrees)

        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(null, image, rotationDegrees)
    }
}
