/*
 * Runs as a CameraX image analyzer. Each frame goes to an ML Kit scanner that looks only for
 * DataMatrix codes. Each detected code's raw value is parsed with Gson into DataMatrixCode, and
 * its urls are copied into a React Native map under "urls". All maps from one frame go to the
 * constructor callback together, and only when the scan succeeds; the list may be empty. The frame
 * and the scanner are closed in the complete listener, which runs after success and failure alike.
 */
package com.lanlabex.recognition

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.lanlabex.model.DataMatrixCode

class DatamatrixCodeRecognition(private val onDataMatrixCodesDetected: (codes: List<WritableNativeMap>) -> Unit) :
    ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) {
        val inputImage = InputImage.fromMediaImage(image.image!!, image.imageInfo.rotationDegrees)
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_DATA_MATRIX)
            .build()

        // A new scanner client is built for every frame and closed when that frame's task
        // completes.
        val scanner = BarcodeScanning.getClient(options)
         scanner.process(inputImage).addOnSuccessListener { barcodes ->
                val codes = ArrayList<WritableNativeMap>()
                for (barcode in barcodes) {
                    // Codes that hold no such JSON, or no raw value, are skipped.
                    val dataMatrixCode = try {
                        Gson().fromJson(barcode.rawValue, DataMatrixCode::class.java)
                    } catch (e: JsonSyntaxException) {
                        null
                    } ?: continue
                    val urls: WritableArray = WritableNativeArray()
                    dataMatrixCode.urls.forEach {
                        urls.pushString(it)
                    }
                    val map = WritableNativeMap()
                    map.putArray("urls", urls)
                    codes.add(map)
                }
                this.onDataMatrixCodesDetected(codes)
            }.addOnCompleteListener {
                image.close()
                scanner.close()
            }
    }

}
