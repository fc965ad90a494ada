/*
 * Extracts the birthday, issue date and PZNs from the OCR result of a paper prescription.
 * checkDates takes the first two dates in the text. The block holding the issue date, or the
 * birthday if there is none, marks a left boundary, and checkPrescriptions reads check-digit-valid
 * PZNs from the blocks at or right of it. The completion is stored in a field and called once per
 * call.
 */
package com.lanlabex.recognition

import android.util.Log
import com.google.mlkit.vision.text.Text
import com.lanlabex.helper.Constants
import com.lanlabex.model.Prescription
import com.lanlabex.model.PrescriptionForm
import com.lanlabex.model.PrescriptionType
import com.lanlabex.model.RecognitionError
import java.io.IOException
import com.google.mlkit.vision.common.InputImage

class PrescriptionRecognition {

    /**
     * MARK: - Properties
     */
    private var completion: ((PrescriptionForm) -> Unit)? = null

    /**
     * MARK: - Public methods
     */
    fun startTextRecognition(
        image: InputImage,
        type: PrescriptionType,
        result: Text,
        completion: (PrescriptionForm) -> Unit
    ){
        var prescription = PrescriptionForm()
        prescription.type = type
        prescription.errors = arrayOf()
        this.completion = completion

        try {
            prescription = this.checkDates(prescription, result)

            val date = prescription.date
            // The lookup is a case-insensitive substring test on dates taken from space-free text,
            // so a date printed with spaces finds no block, and then no block is excluded.
            val dateBlock = if (date != null) result.textBlocks.getBlockContainingText(date) else prescription.birthday?.let {
                result.textBlocks.getBlockContainingText(
                    it
                )
            }

            prescription.prescriptions = this.checkPrescriptions(result.textBlocks, dateBlock)
            completion(prescription)
        } catch (e: IOException) {
            Log.d("PrescriptionException", e.toString())
            completion(prescription)
        }
    }

    /**
     * MARK: - Private methods
     */
    private fun checkDates(prescription: PrescriptionForm, text: Text): PrescriptionForm{
        // Only spaces are removed, so a date split across lines is not matched. With no date at
        // all, only noBirthdayFound is added.
        val dates = Constants.Regex.date.findAll(text.text.replace(" ","")).map { it.value }

        if (dates.none()) {
            prescription.errors = prescription.errors + RecognitionError.noBirthdayFound
            return prescription
        }

        val birthday = dates.first()
        if (birthday!="") {
            prescription.birthday = birthday
        } else {
            prescription.errors = prescription.errors + RecognitionError.noBirthdayFound
        }
        // A missing second date is recorded as noDateFound.
        if(dates.count()>=2){
            prescription.date = dates.elementAt(1)
        }else {
            prescription.errors = prescription.errors + RecognitionError.noDateFound
        }
        return prescription
    }

    private fun checkPrescriptions(blocks: List<Text.TextBlock>, dateBlock: Text.TextBlock?): Array<Prescription> {
        val prescriptions = mutableListOf<Prescription>()

        blocks.forEach { block ->
            if (dateBlock != null && block.cornerPoints!![0].x < dateBlock.cornerPoints!![3].x) return@forEach
            // Only a capital 'O' is read as '0', and a PZN that appears twice yields two entries.
            Constants.Regex.pznNumber.findAll(block.text.replace("O", "0"))
                .filter { it.value.isValidPZNNumber() }
                .map { it.value }
                .forEach { value ->
                    val prescription = Prescription()
                    prescription.pzn = value
                    prescriptions.add(prescription)
                }
        }

        return prescriptions.toTypedArray()
    }

    private fun List<Text.TextBlock>.getBlockContainingText(text: String) =
        firstOrNull { it.text.lowercase().contains(text.lowercase()) }

}
