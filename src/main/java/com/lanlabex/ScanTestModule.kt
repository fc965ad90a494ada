/*
 * Exposes a React Native module that loads an image file and runs Recognition on it, retrying with
 * each angle in rotations until a result is valid or every angle has been tried. getInputImage
 * decodes the file and turns its EXIF orientation into the InputImage rotation.
 * scanPrescriptionPicture starts the chain at index 0, and executeWithRotation steps forward from
 * inside each recognition callback. The JS callback always gets null as its first argument, with
 * the result map as its second.
 */
package com.lanlabex

import android.graphics.BitmapFactory
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.mlkit.vision.common.InputImage
import com.lanlabex.recognition.Recognition
import java.net.URI

class ScanTestModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Angles tried in list order, one per recognition pass. Each is passed to startRecognition on
     * top of the EXIF rotation already recorded in the InputImage.
     */
    private val rotations = listOf(0, -90, 90, 180)

    override fun getName() = "ReactScannerModule"

    /**
     * Returning true lets this module replace one already registered under the same name.
     */
    override fun canOverrideExistingModule(): Boolean {
        return true
    }

    @ReactMethod
    fun scanPrescriptionPicture(
        imagePath: String,
        collectionToken: ReadableMap?,
        timeout: Double,
        callBack: Callback
    ) {
        Log.d("imagePath: ", imagePath)
        Log.d("collectionToken", collectionToken.toString())
        Log.d("timeout", timeout.toString())

        // Null means the file could not be decoded as a bitmap; the caller then reports the
        // no-result form without running recognition.
        val image = getInputImage(imagePath)

        if (image == null) {
            callBack.invoke(null, Recognition().noResultFoundPrescriptionForm().asReadableMap())
            return
        }

        // A null ReadableMap yields a null token map, which is passed on unchanged.
        executeWithRotation(
            image,
            collectionToken?.toHashMap() as? HashMap<String, ArrayList<String>>,
            timeout,
            callBack,
            0,
        )
    }

    /**
     * Recursion happens inside the recognition callback, so each pass starts only after the
     * previous one has finished, and each builds a fresh Recognition. For example, invalid at 0
     * and -90 but valid at 90 sends the 90 result and never tries 180. If all four passes are
     * invalid, the 180 result is sent as is.
     */
    private fun executeWithRotation(
        inputImage: InputImage,
        collectionToken: HashMap<String, ArrayList<String>>?,
        timeout: Double,
        callBack: Callback,
        rotationIndex: Int,
    ) {
        Recognition().startRecognition(
            inputImage,
            collectionToken,
            rotations[rotationIndex],
        ) { result ->
            if (result.isValid()) {
                callBack.invoke(null, result.asReadableMap())
            } else if (rotationIndex == rotations.size - 1) {
                callBack.invoke(null, result.asReadableMap())
            } else if (rotationIndex + 1 < rotations.size) {
                executeWithRotation(
                    inputImage,
                    collectionToken,
                    timeout,
                    callBack,
                    rotationIndex + 1,
                )
            }
        }
    }

    private fun getInputImage(imagePath: String): InputImage? {
        val path = URI(imagePath).path

        val image = BitmapFactory.decodeFile(path)

        if (image == null) return null

        val exif = ExifInterface(path)
        val orientation =
            exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )

        // Only the three pure-rotation EXIF values are mapped; mirrored, transposed and missing
        // orientations all fall back to 0.
        val rotationDegrees =
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }

        // The bitmap itself is not rotated; rotationDegrees is stored alongside it for the
        // detector to apply.
        return InputImage.fromBitmap(
            image,
            rotationDegrees,
        )
    }
}
