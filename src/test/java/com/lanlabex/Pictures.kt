/*
 * Draws test pictures in memory with AWT and ZXing and saves them as PNG files that the scanner
 * tests read by path. draw lays the paper and hands a black pen to a content block, where the text
 * and dataMatrix extensions place lines and codes in pixel coordinates. The prescription builders
 * lay out known fields this way, and save writes the result, turned or not.
 */
package com.lanlabex

import com.google.zxing.BarcodeFormat
import com.google.zxing.datamatrix.DataMatrixWriter
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Pictures that the tests draw, as a user would photograph them. */
object Pictures {
    /**
     * A raw string, so the dollar signs come from the template expression; ePrescription prints
     * this token, and the scan test expects exactly its two URLs in this order.
     */
    val token = """{"urls":["Task/160.000.000.000.001.05/${'$'}accept?ac=aa11","Task/160.000.000.000.002.02/${'$'}accept?ac=bb22"]}"""

    /**
     * The content block runs after the fill and before dispose, with black already set as its
     * colour.
     */
    fun draw(width: Int, height: Int, paper: Color, content: Graphics2D.() -> Unit): BufferedImage {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            color = paper
            fillRect(0, 0, width, height)
            color = Color.BLACK
            content()
            dispose()
        }
        return image
    }

    fun Graphics2D.text(x: Int, y: Int, size: Int, vararg lines: String) {
        font = Font("DejaVu Sans", Font.PLAIN, size)
        // Lines sit 1.25 sizes apart in integer steps: at size 34 the second baseline is 42 px
        // below the first.
        lines.forEachIndexed { i, line -> drawString(line, x, y + i * size * 5 / 4) }
    }

    fun Graphics2D.dataMatrix(x: Int, y: Int, content: String, module: Int = 6) {
        // With a requested size of zero the writer adds no scaling, so each cell becomes one
        // module-sized square here.
        val code = DataMatrixWriter().encode(content, BarcodeFormat.DATA_MATRIX, 0, 0)
        for (row in 0 until code.height) for (column in 0 until code.width) {
            if (code[column, row]) fillRect(x + column * module, y + row * module, module, module)
        }
    }

    /** A pink paper prescription: birthday, then the issue date with the PZN lines to its right. */
    fun pinkPrescription() = draw(1400, 1000, Color(247, 198, 211)) {
        text(80, 200, 34, "Mustermann, Erika", "geb. am 12.03.1985")
        text(760, 250, 34, "Datum 05.11.2026")
        text(820, 450, 34, "Ibuprofen 400 mg PZN 01234562", "Pantoprazol 20 mg 04711086", "Mullbinde 01234563")
    }

    /** An e-prescription printout with two filled frames, its token and another Data Matrix. */
    fun ePrescription() = draw(1700, 1500, Color.WHITE) {
        text(60, 100, 40, "Ausdruck zur Einlösung des E-Rezeptes")
        text(60, 260, 30, "Erika Mustermann geb. 12.03.1985", "", "ausgestellt am 05.11.2026", "", "Gebührenpflichtig")
        text(70, 680, 30, "Ibuprofen 400 mg Filmtabletten", "PZN 01234562 2x", "1-0-1-0", "kein Austausch")
        text(1000, 680, 30, "Pantoprazol 20 mg", "PZN 04711086", "1-0-0-0")
        dataMatrix(1420, 120, token)
        // A second code that is not the token; the scan test still expects only the token's URLs.
        dataMatrix(1400, 1200, """{"urls":["Task/other"]}""")
    }

    /** Saves the picture as a PNG, turned clockwise by a quarter or not, and gives its path. */
    fun save(image: BufferedImage, turned: Boolean = false): String {
        var saved = image
        if (turned) {
            saved = BufferedImage(image.height, image.width, BufferedImage.TYPE_INT_RGB)
            // Pixel (x, y) moves to (height - 1 - y, x): in the 1700 by 1500 printout the top-left
            // corner lands at (1499, 0), the top-right.
            for (y in 0 until image.height) for (x in 0 until image.width) saved.setRGB(image.height - 1 - y, x, image.getRGB(x, y))
        }
        val file = File.createTempFile("picture", ".png").apply { deleteOnExit() }
        ImageIO.write(saved, "png", file)
        return file.path
    }
}
