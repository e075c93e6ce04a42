/*
 * Turns PDF, DOCX, plain-text and Markdown files into text sections. parse tries PDF, then DOCX,
 * then text, matching each on file extension or MIME type, and drops blank sections. A PDF gives
 * one section per non-blank page, tagged with its page number. DOCX and text files each give a
 * single section with no page. The PDFBox loader is set up in the constructor, before any PDF is
 * read.
 */
package com.meldator.anan.rag

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class DocumentParser(private val context: Context) {
    init {
        // Runs once per instance so parsePdf can load documents.
        PDFBoxResourceLoader.init(context)
    }

    fun parse(file: File, mimeType: String): List<ParsedSection> {
        val sections = when {
            // Checks run in order, so a .pdf file sent as text/plain is still read as PDF;
            // anything unmatched throws IllegalStateException.
            file.extension.equals("pdf", true) || mimeType == "application/pdf" -> parsePdf(file)
            file.extension.equals("docx", true) || mimeType.contains("wordprocessingml") -> parseDocx(file)
            // readText decodes as UTF-8; a leading byte-order mark is removed.
            file.extension.equals("txt", true) || file.extension.equals("md", true) || mimeType.startsWith("text/") ->
                listOf(ParsedSection(file.readText().removePrefix("\uFEFF")))

            else -> error("暂不支持 ${file.extension.ifBlank { mimeType }} 格式")
        }
        // A blank text file or empty DOCX yields an empty list, not an error.
        return sections.filter { it.text.isNotBlank() }
    }

    private fun parsePdf(file: File): List<ParsedSection> {
        PDDocument.load(file).use { document ->
            val stripper = PDFTextStripper()
            // Pages are 1-based and each pass extracts exactly one page: a 3-page file with a
            // blank page 2 gives sections for pages 1 and 3.
            return (1..document.numberOfPages).mapNotNull { page ->
                stripper.startPage = page
                stripper.endPage = page
                stripper.getText(document).trim().takeIf { it.isNotBlank() }?.let {
                ParsedSection(it, page)
                }
            }
        }
    }

    private fun parseDocx(file: File): List<ParsedSection> {
        ZipFile(file).use { zip ->
            val entry = zip.getEntry("word/document.xml") ?: error("DOCX 正文缺失")
            zip.getInputStream(entry).use { input ->
                val parser = XmlPullParserFactory.newInstance().newPullParser()
                // Without namespaces the tags read "w:p" and "w:tab", and the ends of paragraphs are lost.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
                parser.setInput(input, "UTF-8")
                val builder = StringBuilder()
                // True only inside a w:t element, so its whitespace is kept.
                var inRunText = false
                while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "t") inRunText = true
                    // Whitespace-only text events are skipped, except a run's own text such as a lone space.
                    if (parser.eventType == XmlPullParser.TEXT && parser.name == null && (inRunText || parser.text.isNotBlank())) {
                        builder.append(parser.text)
                    }
                    // For a paragraph holding "A", a tab and "B", this gives "A\tB\n".
                    if (parser.eventType == XmlPullParser.END_TAG) {
                        when (parser.name) {
                            "p" -> builder.append('\n')
                            "tab" -> builder.append('\t')
                            "t" -> inRunText = false
                        }
                    }
                    // Advances only after all three checks have seen the current event.
                    parser.next()
                }
                // Returns the whole body as one section with no page number.
                return listOf(ParsedSection(builder.toString()))
            }
        }
    }
}
