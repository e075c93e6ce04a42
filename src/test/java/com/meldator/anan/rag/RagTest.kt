package com.meldator.anan.rag

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RagTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dir = File(context.cacheDir, "in").apply { mkdirs() }

    @Test
    fun chunkerKeepsLimitOverlapAndPage() {
        val tokenizer = BertTokenizer(context)
        assertEquals(7, tokenizer.tokenCount("Hello, world! 你好。"))
        val text = (1..120).joinToString("") { "第${it}句讲的是太阳能电池板的清洁方法。" } + "长".repeat(900)
        val chunks = TextChunker(tokenizer).chunk(listOf(ParsedSection(text, page = 3)))
        assertTrue(chunks.size > 4)
        chunks.forEach {
            assertEquals(3, it.page)
            assertTrue(tokenizer.tokenCount(it.text) <= 360)
        }
        // The run with no sentence end is cut into windows of at most 360 tokens.
        val (cut, sentences) = chunks.partition { chunk -> chunk.text.all { it == '长' } }
        assertEquals(listOf(360, 360, 340), cut.map { it.text.length })
        sentences.zipWithNext().forEach { (a, b) -> assertTrue(b.text.startsWith(a.text.takeLast(80))) }
    }

    @Test
    fun parserReadsTxtDocxPdfAndRejectsOthers() {
        val parser = DocumentParser(context)
        val txt = File(dir, "a.txt").apply { writeText("\uFEFF正文") }
        assertEquals(listOf(ParsedSection("正文")), parser.parse(txt, "text/plain"))

        val docx = File(dir, "b.docx")
        ZipOutputStream(docx.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("word/document.xml"))
            val body = "<w:p><w:r><w:t>第一段</w:t></w:r></w:p><w:p><w:r><w:t>第二</w:t><w:tab/><w:t>段</w:t></w:r></w:p>"
            zip.write("""<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>$body</w:body></w:document>""".toByteArray())
        }
        assertEquals(listOf(ParsedSection("第一段\n第二\t段\n")), parser.parse(docx, ""))

        val pdf = File(dir, "c.pdf")
        PDDocument().use { document ->
            repeat(2) { index ->
                val page = PDPage().also(document::addPage)
                if (index == 1) PDPageContentStream(document, page).use {
                    it.beginText()
                    it.setFont(PDType1Font.HELVETICA, 12f)
                    it.newLineAtOffset(72f, 700f)
                    it.showText("Solar panels need cleaning.")
                    it.endText()
                }
            }
            document.save(pdf)
        }
        assertEquals(listOf(ParsedSection("Solar panels need cleaning.", 2)), parser.parse(pdf, "application/pdf"))

        val error = assertThrows(IllegalStateException::class.java) { parser.parse(File(dir, "d.xls").apply { writeText("x") }, "") }
        assertEquals("暂不支持 xls 格式", error.message)
        assertEquals(emptyList<ParsedSection>(), parser.parse(File(dir, "e.md").apply { writeText(" \n") }, ""))
    }

    @Test
    fun importSearchAndReload() = runBlocking {
        Robolectric.setupContentProvider(Files::class.java, "files")
        File(dir, "cat.txt").writeText("猫是一种小型家养动物，喜欢睡觉和抓老鼠。猫的寿命一般是十五年。")
        File(dir, "bread.md").writeText("# 面包\n烤面包需要面粉、酵母、水和盐，先揉面再发酵，然后放进烤箱烘烤。")
        File(dir, "empty.txt").writeText("\n")
        val repository = RagRepository(context)
        val folder = repository.createFolder("  ")
        assertEquals("新知识库", folder.name)
        val uris = listOf("cat.txt", "bread.md", "empty.txt").map { name ->
            Uri.parse("content://files/$name").also { shadowOf(context.contentResolver).registerInputStream(it, File(dir, name).inputStream()) }
        }
        repository.importDocuments(folder.id, uris)

        val documents = repository.currentSnapshot().documents.associateBy { it.name }
        assertEquals(null, documents.getValue("cat.txt").error)
        assertEquals(DocumentStatus.READY, documents.getValue("cat.txt").status)
        assertEquals(1, documents.getValue("bread.md").chunkCount)
        assertEquals(DocumentStatus.ERROR, documents.getValue("empty.txt").status)
        assertEquals("文档中没有可检索的文字", documents.getValue("empty.txt").error)

        val results = repository.search(folder.id, "怎样烤面包？")
        assertEquals(listOf("bread.md", "cat.txt"), results.map { it.chunk.sourceName })
        assertTrue(results[0].score > results[1].score)

        // A new repository reads back what the store saved.
        val none = FloatArray(0)
        fun RagSnapshot.plain() = copy(chunks = chunks.map { it.copy(embedding = none) }) to chunks.map { it.embedding.toList() }
        assertEquals(repository.currentSnapshot().plain(), RagRepository(context).currentSnapshot().plain())

        repository.deleteDocument(documents.getValue("cat.txt").id)
        assertEquals(listOf("bread.md"), repository.search(folder.id, "猫").map { it.chunk.sourceName })
        repository.deleteFolder(folder.id)
        assertEquals(RagSnapshot(), RagRepository(context).currentSnapshot())
    }

    /** Names the documents under content://files/NAME, as a document picker would. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }
}
