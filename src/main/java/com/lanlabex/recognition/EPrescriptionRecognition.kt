/*
 * Reads a printed e-prescription from an ML Kit OCR result. startMatrixRecognition finds the
 * header block, scales fixed template rectangles by the header's width, and takes a collection
 * token either from the caller or from a DataMatrix code inside the token rectangle.
 * analyzeEPrescription then turns the text blocks in three item rectangles into EPrescription
 * entries and reads the birthday, issue date and chargeable flag from the whole text. It pairs the
 * items with the token's "urls" list by position. The rectangles are instance fields that are
 * rewritten on each call, and all problems are collected in the form's errors before the
 * completion callback runs.
 */
package com.lanlabex.recognition

import android.graphics.Rect
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.lanlabex.helper.Constants
import com.lanlabex.model.EPrescription
import com.lanlabex.model.EPrescriptionForm
import com.lanlabex.model.PrescriptionType
import com.lanlabex.model.RecognitionError

/**
 * Pads the code to eight characters, weights the first seven digits 1 to 7, and requires their sum
 * mod 11 to equal the last digit. For example, "1234562" becomes "01234562", with sum
 * 0·1+1·2+2·3+3·4+4·5+5·6+6·7 = 112, and 112 mod 11 = 2, which matches. A remainder of 10 can
 * never match, and a non-digit last character fails.
 */
fun String.isValidPZNNumber(): Boolean {
    if(this.length < 7) {
        return false
    }
    var code: String = this
    // A trailing ')' is stripped first, then seven-digit codes get a leading zero.
    if (code.last() == ')') {
        code = code.dropLast(1)
    }
    if (code.length == 7) {
        code = "0$code"
    }
    val controlDigit = code.last().toString().toIntOrNull()

    // Non-digits in the weighted positions count as 0, and the length check above keeps this list
    // non-empty for reduce.
    val sum = code.dropLast(1).indices.map {
        (if (code[it].toString().toIntOrNull() != null) code[it].toString().toInt() else 0) * (it + 1)
    }.reduce { acc, i -> acc + i }
    return controlDigit == sum.rem(11)
}

class EPrescriptionRecognition {
    private val options = BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_DATA_MATRIX).build()
    private val scanner = BarcodeScanning.getClient(options)

    /**
     * resizeFactor is the detected header's pixel width divided by this value; for example, a 1485
     * px header gives 1.5.
     */
    private val originalHeaderWidth = 990
    /**
     * In template units, left and right are offsets from the header's left edge and top and bottom
     * are offsets from its bottom edge, each multiplied by resizeFactor. Frames 1 and 3 take the
     * header's left edge as their left.
     */
    private var ePrescriptionFrame1 = Rect(0, 660, 1135, 1080)
    private var ePrescriptionFrame2 = Rect(1100, 660, 2070, 1080)
    private var ePrescriptionFrame3 = Rect(0, 1120, 1135, 1515)
    private var collectionTokenFrame = Rect(1700,-50,2300,550)

    fun startMatrixRecognition(
        image: InputImage, collectionToken: HashMap<String,ArrayList<String>>?, result: Text, completion: (prescriptions: EPrescriptionForm) -> Unit
    ) {
        var prescriptions = EPrescriptionForm()
        prescriptions.errors = arrayOf()
        prescriptions.type = PrescriptionType.erezept

        // Spaces are ignored and 'l' is read as 'i' on both sides; the first matching block
        // anchors every frame.
        var headerBox = getBlockContainingText(result.textBlocks, "Ausdruck zur", false)
        // Without the header no frame can be placed, so the form returns at once with only
        // noResultFound.
        if (headerBox == null) {
            prescriptions.errors += RecognitionError.noResultFound
            completion(prescriptions)
            return
        }

        val resizeFactor = headerBox.boundingBox!!.width() / originalHeaderWidth.toDouble()
        // When the caller supplies a token, no scan runs and completion is called synchronously;
        // otherwise completion is called only from the scan's success listener.
        if (collectionToken != null) {
            prescriptions.collectionToken = collectionToken
            analyzeEPrescription(
                prescriptions,
                headerBox,
                resizeFactor,
                result,
                completion
            )
        } else {
            scanner.process(image).addOnSuccessListener {barcodes ->
                //define collectionTokenFrame
                collectionTokenFrame.left = (headerBox.boundingBox!!.left + collectionTokenFrame.left * resizeFactor).toInt()
                collectionTokenFrame.top = (headerBox.boundingBox!!.bottom + collectionTokenFrame.top * resizeFactor).toInt()
                collectionTokenFrame.bottom = (headerBox.boundingBox!!.bottom + collectionTokenFrame.bottom * resizeFactor).toInt()
                collectionTokenFrame.right = (headerBox.boundingBox!!.left + collectionTokenFrame.right * resizeFactor).toInt()

                // The first code in scanner order whose box overlaps the token frame is taken as
                // the token.
                val collectionTokenCode = barcodes.firstOrNull { Rect.intersects(collectionTokenFrame, it.boundingBox!!) }
                if (collectionTokenCode != null) {
                    // The raw value is read as a JSON object with string-list values; only its
                    // "urls" entry is used later.
                    val collectionToken = Gson().fromJson<HashMap<String, ArrayList<String>>>(collectionTokenCode.rawValue, object : TypeToken<HashMap<String, ArrayList<String>>>() {}.type)
                    prescriptions.collectionToken = collectionToken
                } else {
                    prescriptions.errors += RecognitionError.noCollectionToken
                }

                analyzeEPrescription(
                    prescriptions,
                    headerBox,
                    resizeFactor,
                    result,
                    completion
                )
            }
        }
    }

    private fun analyzeEPrescription(
        prescriptionForm: EPrescriptionForm, headerBox: Text.TextBlock, resizeFactor: Double, result: Text, completion: (prescriptions: EPrescriptionForm) -> Unit) {

        //calculate ePrescription Frames
        ePrescriptionFrame1.left = headerBox.boundingBox!!.left
        // For example, with factor 2.0 and header bottom 300, frame 1's initial top of 660 becomes
        // 1620 and its bottom of 1080 becomes 2460.
        ePrescriptionFrame1.top = (headerBox.boundingBox!!.bottom + ePrescriptionFrame1.top * resizeFactor).toInt()
        ePrescriptionFrame1.bottom = (headerBox.boundingBox!!.bottom + ePrescriptionFrame1.bottom * resizeFactor).toInt()
        ePrescriptionFrame1.right = (headerBox.boundingBox!!.left + ePrescriptionFrame1.right * resizeFactor).toInt()

        ePrescriptionFrame2.left = (headerBox.boundingBox!!.left + ePrescriptionFrame2.left * resizeFactor).toInt()
        ePrescriptionFrame2.top = (headerBox.boundingBox!!.bottom + ePrescriptionFrame2.top * resizeFactor).toInt()
        ePrescriptionFrame2.bottom = (headerBox.boundingBox!!.bottom + ePrescriptionFrame2.bottom * resizeFactor).toInt()
        ePrescriptionFrame2.right = (headerBox.boundingBox!!.left + ePrescriptionFrame2.right * resizeFactor).toInt()

        ePrescriptionFrame3.left = headerBox.boundingBox!!.left
        ePrescriptionFrame3.top = (headerBox.boundingBox!!.bottom + ePrescriptionFrame3.top * resizeFactor).toInt()
        ePrescriptionFrame3.bottom = (headerBox.boundingBox!!.bottom + ePrescriptionFrame3.bottom * resizeFactor).toInt()
        ePrescriptionFrame3.right = (headerBox.boundingBox!!.left + ePrescriptionFrame3.right * resizeFactor).toInt()

        // get blocks in bounding boxes
        val blocks1 = getAllBlocks(result.textBlocks, ePrescriptionFrame1)
        // Any overlap counts, so a block that straddles two frames joins both items.
        val blocks2 = getAllBlocks(result.textBlocks, ePrescriptionFrame2)
        val blocks3 = getAllBlocks(result.textBlocks, ePrescriptionFrame3)

        var prescriptions = getDates(prescriptionForm, result)
        prescriptions = getChargable(prescriptions, result)

        // URLs pair with frames by position: frame 1 gets index 0, frame 2 index 1 and frame 3
        // index 2, even when an earlier frame held no text.
        val urls = prescriptions.collectionToken?.get("urls") ?: ArrayList()

        if (blocks1.isNotEmpty()) {
            val prescription = getPrescription(blocks1)
            if (urls.isNotEmpty()) {
                prescription.url = urls.first()
            }
            prescriptions.prescriptions += prescription
        }

        if (blocks2.isNotEmpty()) {
            val prescription = getPrescription(blocks2)
            if (urls.size > 1) {
                prescription.url = urls[1]
            }
            prescriptions.prescriptions += prescription
        }

        if (blocks3.isNotEmpty()) {
            val prescription = getPrescription(blocks3)
            if (urls.size > 2) {
                prescription.url = urls[2]
            }
            prescriptions.prescriptions += prescription
        }

        // For example, two URLs and text in all three frames give three items plus
        // tooManyPZNFound; when there are no URLs this check is skipped.
        if (urls.size > 0 && prescriptions.prescriptions.size > urls.size) {
            prescriptions.errors += RecognitionError.tooManyPZNFound
        }

        // For example, three URLs and a single item from frame 1 add URL-only items for urls[1]
        // and urls[2].
        if (prescriptions.prescriptions.size < urls.size) {
            val missingPrescriptions = prescriptions.prescriptions.toMutableList()
            for (i in prescriptions.prescriptions.size until  urls.size) {
                val missingPrescription = EPrescription()
                missingPrescription.url = urls[i]
                missingPrescriptions.add(missingPrescription)
            }
            prescriptions.prescriptions = missingPrescriptions.toTypedArray()
        }

        completion(prescriptions)
    }

    /**
     * The description is the joined text of every block in the frame; autIdem and dosage are set
     * only when found, otherwise the model's defaults remain.
     */
    private fun getPrescription(blocks: List<Text.TextBlock>): EPrescription {
        val prescription = EPrescription()
        prescription.description = getTextFromBlocks(blocks)
        prescription.pzn = getPZN(blocks)
        prescription.amount = getAmount(blocks)
        val autIdem = getAutIdem(blocks)
        if (autIdem != null) {
            prescription.autIdem = autIdem
        }
        val dosage = getDosage(blocks)
        if (dosage != null) {
            prescription.dosage = dosage
        }
        return prescription
    }

    private fun getPZN(blocks: List<Text.TextBlock>): String? {
        return getPZNs(blocks).firstOrNull()
    }

    private fun getPZNs(blocks: List<Text.TextBlock>): List<String> {
        // After lowercasing, 'o' is read as '0' and each "pzn" label becomes a space so it does
        // not join the digits. Only regex matches that pass the check-digit test are kept, in text
        // order.
        return Constants.Regex.pznNumber.findAll(getTextFromBlocks(blocks).lowercase().replace("o", "0").replace("pzn", " ")).filter { it.value.isValidPZNNumber() }.map { it.value }.toList()
    }

    private fun getAutIdem(blocks: List<Text.TextBlock>): Boolean? {
        // Spaces and line breaks are removed so a phrase split by OCR still matches; absence gives
        // null, not false.
        val text = getTextFromBlocks(blocks).lowercase().replace(" ", "").replace("\n", "")
        for (autIdem in listOf("keinaustausch", "keinersatz")) {
            if (text.contains(autIdem)) {
                return true
            }
        }
        return null
    }

    private fun getAmount(blocks: List<Text.TextBlock>): Int {
        // Only the first match is used, with its digits kept; no match or no digits gives 1.
        val digits = Constants.Regex.amount.find(getTextFromBlocks(blocks))?.value?.filter{ it.isDigit() }
        return if (!digits.isNullOrEmpty()) digits.toInt() else 1
    }

    private fun getDosage(blocks: List<Text.TextBlock>): String? {
        return Constants.Regex.doseIdentifier.find(getTextFromBlocks(blocks))?.value
    }

    private fun getDates(prescription: EPrescriptionForm, result: Text): EPrescriptionForm {

        // The first date found is the birthday and the second is the issue date. With a single
        // date noDateFound is added, and with none both errors are added.
        val completeText = result.text.replace(" ","").replace("\n","")

        val dates = Constants.Regex.date.findAll(completeText).map { it.value }

        val birthday = dates.firstOrNull() ?: ""
        if (birthday != "") {
            prescription.birthday = birthday
        } else {
            prescription.errors += RecognitionError.noBirthdayFound
        }

        if (dates.count() >= 2) {
            prescription.date = dates.elementAt(1)
        } else {
            prescription.errors += RecognitionError.noDateFound
        }

        return prescription
    }

    private fun getChargable(prescription: EPrescriptionForm, result: Text): EPrescriptionForm {
        // Word fragments also match, so a partly misread word still sets chargable.
        val keywords = listOf("gebührenpflichtig", "bühren", "pflicht")
        for (keyword in keywords) {
            if (result.text.lowercase().contains(keyword)) {
                prescription.chargable = true
                return prescription
            }
        }

        prescription.chargable = false
        return prescription
    }

    /**
     * Returns the first block in list order whose normalised text contains the search text; 'ü'
     * becomes 'u' only in the block text.
     */
    private fun getBlockContainingText(blocks: List<Text.TextBlock>, text: String, withSpaces: Boolean): Text.TextBlock? {
        for (block in blocks) {
            val lowercaseBlockText = if (withSpaces) block.text.lowercase() else block.text.lowercase().replace(" ","")
            val lowercaseText = if (withSpaces) text.lowercase() else text.lowercase().replace(" ","")
            val normalizedText = lowercaseBlockText.replace("l","i").replace("ü","u")
            val normalizedSearchString = lowercaseText.replace("l","i")
            if (normalizedText.contains(normalizedSearchString)) {
                return block
            }
        }

        return null
    }

    /**
     * Rect.intersects needs an overlap of positive area, so a block that only touches an edge is
     * left out.
     */
    private fun getAllBlocks(blocks: List<Text.TextBlock>, frame: Rect): ArrayList<Text.TextBlock> {
        var outBlocks = ArrayList<Text.TextBlock>()
        for (block in blocks) {
            if (Rect.intersects(frame, block.boundingBox!!)) {
                outBlocks.add(block)
            }
        }
        return outBlocks
    }

    //joins the block texts in list order, one block per line
    private fun getTextFromBlocks(blocks: List<Text.TextBlock>): String {
        // An empty list gives an empty string.
        var text = ""
        for (block in blocks) {
            text += block.text
            text += "\n"
        }
        return text.trim()
    }
}
