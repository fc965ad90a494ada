// Stand-in for ML Kit's barcode scanning, which is native phone code: a code that was read.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode(val rawValue: String?, val boundingBox: Rect?) {
    companion object {
        const val FORMAT_DATA_MATRIX = 16
    }
}
