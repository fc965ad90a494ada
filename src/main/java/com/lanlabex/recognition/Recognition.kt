/*
 * Rotates a camera image's bitmap by the given degrees, runs ML Kit Latin text recognition on it,
 * and then classifies the recognized text blocks into a prescription type. An erezept is passed to
 * matrix recognition, and any other type is passed to text recognition, each along with the
 * caller's completion. A missing bitmap, a failed recognition task, or an OutOfMemoryError while
 * starting the task each give the completion a form of type unknown with a noResultFound error.
 */
package com.lanlabex.recognition

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.lanlabex.model.PrescriptionForm
import com.lanlabex.model.PrescriptionType
import com.lanlabex.model.RecognitionError

class Recognition {

    /**
     * One recognizer client is created per Recognition instance and reused for every call.
     */
    private var textRecognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    fun startRecognition(image: InputImage, collectionToken : HashMap<String, ArrayList<String>>?, rotation: Int, completion: (PrescriptionForm) -> Unit) {
        if(image.bitmapInternal == null) {
            onError(completion)
            return
        }
        val matrix = Matrix()
        matrix.postRotate(rotation.toFloat())
        val bitmapInternal = image.bitmapInternal
        val scaledBitmap = Bitmap.createScaledBitmap(bitmapInternal!!, bitmapInternal.width, bitmapInternal.height, true)
        // The matrix rotation is applied here, so a rotation of 90 or 270 swaps width and height.
        val rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true)
        // The degrees are passed as 0 because the pixels are already rotated.
        val rotatedImage = InputImage.fromBitmap(rotatedBitmap, 0)

        try {
            val task = textRecognizer.process(rotatedImage)
            task.addOnSuccessListener { text: Text ->
                val prescriptionType = PrescriptionTypeRecognition().getPrescriptionType(text.textBlocks, rotatedBitmap)

                when (prescriptionType) {
                    PrescriptionType.erezept -> {
                        EPrescriptionRecognition().startMatrixRecognition(rotatedImage, collectionToken, text, completion)
                    }
                    else -> {
                        PrescriptionRecognition().startTextRecognition(rotatedImage, prescriptionType, text, completion)
                    }
                }
            }.addOnFailureListener { onError(completion) }
        } catch (ignore: OutOfMemoryError) {
            onError(completion)
        }
    }

    private fun onError(completion: (PrescriptionForm) -> Unit) {
        completion(noResultFoundPrescriptionForm())
    }

    /**
     * Also usable by callers that need an empty result without running recognition.
     */
    fun noResultFoundPrescriptionForm(): PrescriptionForm {
        val result = PrescriptionForm()
        result.type = PrescriptionType.unknown
        result.errors = arrayOf(RecognitionError.noResultFound)
        return result
    }
}
