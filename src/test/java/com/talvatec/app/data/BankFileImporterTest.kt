/*
 * Checks the path from raw file bytes to the question parser. formatOf names a format from the
 * file name or, failing that, from the content. xlsxRows and docxText turn the two Office formats
 * into rows and lines. import reads a file Uri and passes the text on to QuestionTextParser.
 * Because that parser throws here, the import tests check only that the exception was raised from
 * one of its frames, and that LocalBankRepo's list and revision are unchanged. Zip archives are
 * built in memory, and test files are written to the Robolectric cache directory.
 */
package com.talvatec.app.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each format up to the question parser (its literals are hidden in this source, so it fails on any text). */
@RunWith(RobolectricTestRunner::class)
class BankFileImporterTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds an in-memory zip with one entry per name/text pair, each text as UTF-8. use closes
     * the ZipOutputStream, which writes the archive's central directory, before toByteArray is
     * called outside the also block; reading the bytes any earlier would give a truncated archive.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
    }.toByteArray()

    @Test
    fun formatComesFromTheExtensionOrElseTheContent() {
        val f = BankFileImporter
        // A known extension decides whatever its letter case and whatever the content: a single
        // zero byte still gives that extension's format.
        assertEquals(listOf("txt", "xlsx", "docx", "pdf"), listOf("a.TXT", "b.xlsx", "c.Docx", "d.pdf").map { f.formatOf(it, byteArrayOf(0)) })
        // With no known extension, the content decides: bytes starting with the PDF header give
        // pdf.
        assertEquals("pdf", f.formatOf("scan", "%PDF-1.7".toByteArray()))
        assertEquals("docx", f.formatOf("doc.bin", zip("word/document.xml" to "<w:document/>")))
        assertEquals("xlsx", f.formatOf("sheet", zip("xl/workbook.xml" to "<workbook/>")))
        assertNull(f.formatOf("archive.zip", zip("readme.txt" to "hi")))
        // UTF-8 text with no extension is expected to count as txt, while the short binary blob
        // and empty input both give null.
        assertEquals("txt", f.formatOf("notes", "1. 题干\nA. 甲".toByteArray()))
        assertNull(f.formatOf("blob.bin", byteArrayOf(1, 0, 2)))
        assertNull(f.formatOf("empty", ByteArray(0)))
    }

    @Test
    fun xlsxRowsFollowTheFirstSheetAndFillGaps() {
        // The workbook lists the sheet with rId7 first, and the rels map rId7 to the absolute
        // /xl/worksheets/sheet2.xml and rId3 to the relative worksheets/sheet1.xml. So the
        // expected rows come from sheet2, whatever the file names' order, and both target forms
        // must resolve.
        val xlsx = zip(
            "xl/workbook.xml" to """<workbook xmlns:r="r"><sheets><sheet name="题目" sheetId="1" r:id="rId7"/><sheet name="旧" sheetId="2" r:id="rId3"/></sheets></workbook>""",
            "xl/_rels/workbook.xml.rels" to """<Relationships><Relationship Id="rId3" Target="worksheets/sheet1.xml"/><Relationship Id="rId7" Target="/xl/worksheets/sheet2.xml"/></Relationships>""",
            "xl/sharedStrings.xml" to """<sst><si><t>题干</t></si><si><r><t>富</t></r><r><t>文本</t></r></si></sst>""",
            "xl/worksheets/sheet1.xml" to """<worksheet><sheetData><row r="1"><c r="A1" t="inlineStr"><is><t>旧表</t></is></c></row></sheetData></worksheet>""",
            "xl/worksheets/sheet2.xml" to """<worksheet><sheetData>
                <row r="1"><c r="A1" t="s"><v>1</v></c><c r="C1" t="inlineStr"><is><t>内联</t></is></c></row>
                <row r="2"><c r="A2"><v>42</v></c><c r="B2" t="s"><v>0</v></c></row></sheetData></worksheet>""")
        // Row 1: A1 is shared string 1, whose two runs join into 富文本; the missing B1 becomes an
        // empty cell; C1 is inline text. Row 2: the untyped A2 keeps its raw value 42, and B2 is
        // shared string 0.
        assertEquals(listOf(listOf("富文本", "", "内联"), listOf("42", "题干")), BankFileImporter.xlsxRows(xlsx))
    }

    @Test
    fun docxTextHasOneLinePerParagraphWithRunTabsAndBreaks() {
        val docx = zip("word/document.xml" to """<w:document xmlns:w="w"><w:body>
            <w:p><w:pPr><w:tabs><w:tab w:val="left" w:pos="840"/></w:tabs></w:pPr><w:r><w:t>1. 题干</w:t></w:r><w:r><w:tab/><w:t xml:space="preserve">A. 甲 </w:t></w:r></w:p>
            <w:p><w:r><w:t>答案</w:t><w:br/><w:t>A</w:t></w:r></w:p></w:body></w:document>""")
        // Each w:p ends in a newline, and w:br starts a new line inside a paragraph. A w:tab
        // inside a run becomes a tab, while the tab-stop definition inside w:pPr adds nothing.
        // xml:space="preserve" keeps the trailing space after 甲.
        assertEquals("1. 题干\tA. 甲 \n答案\nA\n", BankFileImporter.docxText(docx))
        // A zip without word/document.xml is refused with an IOException carrying this message
        // rather than yielding empty text.
        assertEquals("不是有效的 Word 文档", assertThrows(IOException::class.java) { BankFileImporter.docxText(zip("a.xml" to "<a/>")) }.message)
    }

    /**
     * Writes the bytes under the given name in the cache directory, runs the suspending import on
     * a file Uri to completion, and returns what it throws; if import returns normally,
     * assertThrows fails the test.
     */
    private fun importFile(name: String, bytes: ByteArray): Exception {
        val file = File(ctx.cacheDir, name).apply { writeBytes(bytes) }
        return assertThrows(Exception::class.java) { runBlocking { BankFileImporter.import(ctx, Uri.fromFile(file)) } }
    }

    private val line = "1. Which sign means stop? A. Red B. Blue Answer: A"

    /**
     * True when any stack frame's class name starts with the parser's binary name, so frames of
     * its nested and lambda classes (Name$...) count too.
     */
    private fun Exception.fromParser() = stackTrace.any { it.className.startsWith(QuestionTextParser::class.java.name) }

    @Test
    fun importsReachTheParserOrRefuseUnknownFilesAndSaveNothing() {
        // The revision is read first so the test can show that neither the refused file nor the
        // parser failure changed it.
        val rev = LocalBankRepo.revision
        // The .bin name and non-text bytes match no format, so import refuses the file before any
        // parsing.
        val unknown = importFile("blob.bin", byteArrayOf(7, 0, 0, 1))
        assertTrue(unknown is IOException && unknown.message!!.startsWith("不支持的文件格式"))
        assertTrue(importFile("bank.txt", line.toByteArray()).fromParser())
        // A failed import leaves the saved bank list empty.
        assertEquals(emptyList<BankMeta>(), LocalBankRepo.metas(ctx))
        assertEquals(rev, LocalBankRepo.revision)
    }

    @Test
    fun pdfTextReachesTheParserLikeTheSameText() {
        // PdfBox-Android reads its font metrics, glyph lists and CMaps from the app's assets (from its AAR).
        PDFBoxResourceLoader.init(ctx)
        // Writes the line as one text line in Helvetica at (50, 700) on a single page. The content
        // stream is closed before save, and the document is closed after it.
        val pdf = ByteArrayOutputStream().also { out ->
            PDDocument().use { doc ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f); it.showText(line); it.endText()
                }
                doc.save(out)
            }
        }.toByteArray()
        val fromPdf = importFile("bank.pdf", pdf)
        // The exception's toString is the failure message, so a non-parser error shows up in the
        // report.
        assertTrue(fromPdf.toString(), fromPdf.fromParser())
        // Equal toString values (class and message) show that the text extracted from the PDF
        // fails in the parser exactly as the plain-text import of the same line does.
        assertEquals(importFile("same.txt", line.toByteArray()).toString(), fromPdf.toString())
        assertEquals(emptyList<BankMeta>(), LocalBankRepo.metas(ctx))
    }
}
