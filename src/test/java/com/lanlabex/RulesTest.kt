/*
 * Checks recognition rules without a camera: PZN check digits, the date pattern, age ranges from
 * birthdays, which errors a form reports, how printout text blocks pair with token URLs, and the
 * timeout's logging. Printout recognition is fed ready-made text blocks, so only their text and
 * positions count.
 */
package com.lanlabex

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.lanlabex.helper.Constants
import com.lanlabex.helper.Timeout
import com.lanlabex.model.EPrescription
import com.lanlabex.model.EPrescriptionForm
import com.lanlabex.model.Prescription
import com.lanlabex.model.PrescriptionForm
import com.lanlabex.model.RecognitionError
import com.lanlabex.recognition.EPrescriptionRecognition
import com.lanlabex.recognition.isValidPZNNumber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun pznCheckDigit() {
        // A changed last digit fails, so the final digit is checked; seven digits and a trailing
        // bracket still pass.
        assertTrue("01234562".isValidPZNNumber())
        assertFalse("01234563".isValidPZNNumber())
        assertTrue("1234562".isValidPZNNumber())
        assertTrue("1234562)".isValidPZNNumber())
        assertFalse("123456".isValidPZNNumber())
    }

    @Test
    fun spacesSeparateTheDatesParts() = assertEquals("05 11 2026", Constants.Regex.date.find("am 05 11 2026")?.value)

    /**
     * Null when the form's map has no ageRange entry.
     */
    private fun ageRange(birthday: String) =
        PrescriptionForm().apply { this.birthday = birthday }.asReadableMap()!!.toHashMap()["ageRange"]

    /**
     * Counted back from today, so the expected ranges hold on whatever day the test runs.
     */
    private fun yearsAgo(years: Int, days: Int = 0): String =
        SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().apply { add(Calendar.YEAR, -years); add(Calendar.DATE, days) }.time)

    @Test
    fun ageRangeCountsWholeYearsUpToToday() {
        // Born one day later than 18 years ago is still 17; exactly 18 years ago counts as 18.
        assertEquals("until17", ageRange(yearsAgo(18, days = 1)))
        assertEquals("18TO21", ageRange(yearsAgo(18)))
        assertEquals("from22", ageRange(yearsAgo(22)))
        // A two-digit year is accepted and still gives from22.
        assertEquals("from22", ageRange("01.01.85"))
        assertNull(ageRange("no date"))
    }

    @Test
    fun errorsFollowTheFieldsThatAreMissing() {
        val form = PrescriptionForm()
        assertFalse(form.isValid())
        // An empty form is invalid and lists one error per missing field, in this order.
        assertEquals(listOf("noBirthdayFound", "noInsuranceInstitutionCodeFound", "noDateFound", "noPZNFound"), form.getErrors().toArrayList())

        form.date = "05.11.2026"
        form.prescriptions = Array(4) { Prescription() }
        // Date and prescriptions alone make the form valid; four prescriptions give
        // tooManyPZNFound in place of noPZNFound.
        assertTrue(form.isValid())
        assertEquals(listOf("noBirthdayFound", "noInsuranceInstitutionCodeFound", "tooManyPZNFound"), form.getErrors().toArrayList())

        assertEquals("noCollectionToken", EPrescriptionForm().getErrors().toArrayList().last())
    }

    /**
     * Only text and bounding box matter to these tests, so the third argument is left null.
     */
    private fun block(text: String, left: Int, top: Int, right: Int, bottom: Int) = Text.TextBlock(text, Rect(left, top, right, bottom), null)

    /** A printout read at half the reference size: the header is 495 px wide, its bottom at 140. */
    private fun readPrintout(urls: List<String>, vararg blocks: Text.TextBlock): EPrescriptionForm {
        val all = listOf(block("Ausdruck zur Einlösung des E-Rezeptes", 100, 100, 595, 140), block("12.03.1985 05.11.2026", 100, 200, 400, 240)) + blocks
        var form: EPrescriptionForm? = null
        // The 1x1 bitmap only fills the image argument; the text comes from the blocks, and the
        // callback must run before return for form!! to hold.
        EPrescriptionRecognition().startMatrixRecognition(
            InputImage.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0),
            hashMapOf("urls" to ArrayList(urls)), Text(all.joinToString("\n") { it.text }, all),
        ) { form = it }
        return form!!
    }

    @Test
    fun framesBelowTheHeaderPairWithTheTokensURLsInOrder() {
        val first = block("Ibuprofen\nPZN 01234562", 120, 500, 400, 560)
        val second = block("Pantoprazol\nPZN 04711086", 700, 500, 1000, 560)
        val outside = block("PZN 05554447", 120, 1000, 400, 1040)

        // Two frames lie below the header and the third block far beneath: URLs are used in order,
        // and the third prescription has no PZN.
        val form = readPrintout(listOf("u1", "u2", "u3"), first, second, outside)
        assertEquals(listOf("01234562", "04711086", null), form.prescriptions.map { it.pzn })
        assertEquals(listOf("u1", "u2", "u3"), form.prescriptions.map { (it as EPrescription).url })
        assertEquals(listOf("12.03.1985", "05.11.2026"), listOf(form.birthday, form.date))
        assertTrue(form.errors.isEmpty())

        // Two frames with a single URL report tooManyPZNFound.
        assertEquals(listOf(RecognitionError.tooManyPZNFound), readPrintout(listOf("u1"), first, second).errors.toList())
    }

    @Test
    fun timeoutLogsWhenItsDelayIsOver() {
        Timeout(500).run()
        assertEquals(listOf("Delay of 500 milliseconds has begun"), ShadowLog.getLogsForTag("TimeoutHandler").map { it.msg })
        // The end message appears only once the main looper advances by the full delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("Delay of 500 milliseconds is over", ShadowLog.getLogsForTag("TimeoutHandler").last().msg)
    }
}
