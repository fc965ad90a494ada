/*
 * Runs whole pictures through scanPrescriptionPicture via Host and checks the resulting map: type,
 * date, age range and PZNs from pink paper, per-prescription details and token URLs from a
 * printout, a turned printout, and a file that is no image. Each scan uses its own Host.
 */
package com.lanlabex

import com.facebook.react.bridge.ReadableMap
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanPrescriptionPictureTest {
    private fun scan(path: String, token: String? = null): Map<*, *> {
        // Every call must give no error in the callback's first argument, even for a file that is
        // no picture.
        val (error, result) = Host().scan(path, token)
        assertEquals(null, error)
        return (result as ReadableMap).toHashMap()
    }

    private fun Map<*, *>.prescriptions() = (get("prescriptions") as List<*>).map { it as Map<*, *> }

    @Test
    fun pinkPaperPrescriptionGivesItsTypeDateAgeRangeAndValidPZNs() {
        val result = scan(Pictures.save(Pictures.pinkPrescription()))

        assertEquals("kassenrezept", result["type"])
        assertEquals("05.11.2026", result["date"])
        assertEquals("from22", result["ageRange"])
        // The Mullbinde line's 01234563 fails the check digit and is dropped; Pantoprazol counts
        // without the PZN label.
        assertEquals(listOf("01234562", "04711086"), result.prescriptions().map { it["pzn"] })
    }

    @Test
    fun ePrescriptionPrintoutGivesItsPrescriptionsWithTheTokensURLs() {
        val urls = listOf("Task/160.000.000.000.001.05/\$accept?ac=aa11", "Task/160.000.000.000.002.02/\$accept?ac=bb22")
        val result = scan(Pictures.save(Pictures.ePrescription()))

        assertEquals("erezept", result["type"])
        // This printout carries Gebührenpflichtig and is expected to come back with chargable
        // true.
        assertEquals(true, result["chargable"])
        val (first, second) = result.prescriptions()
        // Amount 2 comes from the 2x and kein Austausch gives autIdem true; the second frame has
        // neither, hence amount 1 and autIdem false.
        assertEquals(
            listOf("01234562", "Ibuprofen 400 mg Filmtabletten\nPZN 01234562 2x\n1-0-1-0\nkein Austausch", 2, "1-0-1-0", true, urls[0]),
            listOf(first["pzn"], first["description"], first["amount"], first["dosage"], first["autIdem"], first["url"]),
        )
        assertEquals(listOf("04711086", 1, "1-0-0-0", false, urls[1]), listOf(second["pzn"], second["amount"], second["dosage"], second["autIdem"], second["url"]))

        // A token passed by the caller replaces the one printed in the picture.
        val given = scan(Pictures.save(Pictures.ePrescription()), """{"urls":["Task/given/1","Task/given/2"]}""")
        assertEquals(listOf("Task/given/1", "Task/given/2"), given.prescriptions().map { it["url"] })
    }

    @Test
    fun printoutTurnedByAQuarterIsStillRead() {
        val result = scan(Pictures.save(Pictures.ePrescription(), turned = true))

        assertEquals("erezept", result["type"])
        assertEquals(listOf("01234562", "04711086"), result.prescriptions().map { it["pzn"] })
    }

    @Test
    fun fileThatIsNoPictureGivesTheNoResultForm() {
        val file = File.createTempFile("note", ".txt").apply { writeText("no picture"); deleteOnExit() }
        // Passed as a file URI rather than a plain path.
        val result = scan(file.toURI().toString())

        assertEquals("unknown", result["type"])
        assertEquals(emptyList<Any>(), result["prescriptions"])
    }
}
