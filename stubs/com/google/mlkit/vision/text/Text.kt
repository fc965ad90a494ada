// Stand-in for ML Kit's text recognition, which is native phone code: it hands the picture on to
// Debian's tesseract with the German data and builds the text blocks from tesseract's TSV output.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException

/** The recognised text: its blocks joined by line breaks, and the blocks. */
class Text(val text: String, val textBlocks: List<TextBlock>) {
    /** Lines joined by line breaks; corner points clockwise from the top left. */
    class TextBlock(val text: String, val boundingBox: Rect?, val cornerPoints: Array<Point>?)
}

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TesseractRecognizer
}

private object TesseractRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> =
        try {
            // Camera frames fail the task here, whereas ML Kit reads them too; the task is also
            // complete on return rather than run in the background.
            Tasks.forResult(recognize(image.uprightBitmap() ?: throw IOException("Only bitmaps are read")))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    private fun recognize(bitmap: Bitmap): Text {
        val picture = File.createTempFile("text", ".png")
        try {
            picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Text is read upright, as the image's rotation gives it: the caller turns the picture.
            val tesseract = ProcessBuilder("tesseract", picture.path, "stdout", "-l", "deu", "-c", "textord_tabfind_vertical_text=0", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                // One thread is several times faster for a single page.
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }.start()
            val rows = tesseract.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t', limit = 12) }
            if (tesseract.waitFor() != 0) throw IOException("tesseract failed")
            // Columns: level, page, block, paragraph, line, word, left, top, width, height, confidence, text.
            val blocks = rows.filter { it.size == 12 && it[0] != "1" }.groupBy { it[2] }.values.mapNotNull { block ->
                val words = block.filter { it[0] == "5" && it[11].isNotBlank() }
                if (words.isEmpty()) return@mapNotNull null
                val lines = words.groupBy { it[3] to it[4] }.values.joinToString("\n") { line -> line.joinToString(" ") { it[11] } }
                val (left, top, width, height) = block.first { it[0] == "2" }.slice(6..9).map(String::toInt)
                val box = Rect(left, top, left + width, top + height)
                // The corner points here are only the box's corners, whereas ML Kit gives the
                // text's own quadrilateral, which may be slanted.
                Text.TextBlock(lines, box, arrayOf(Point(box.left, box.top), Point(box.right, box.top), Point(box.right, box.bottom), Point(box.left, box.bottom)))
            }
            return Text(blocks.joinToString("\n") { it.text }, blocks)
        } finally {
            picture.delete()
        }
    }
}
