package com.meldator.anan.rag

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.lifecycle.viewModelScope
import com.meldator.anan.model.ModelManager
import com.meldator.anan.ui.chat.ChatMode
import com.meldator.anan.ui.chat.ChatViewModel
import com.meldator.anan.ui.chat.UiMessage
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.cancel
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
        // Hello, world! 你好。 gives 7: the words Hello and world, the comma, the exclamation mark,
        // each of the two CJK characters, and the ideographic full stop as punctuation.
        assertEquals(7, tokenizer.tokenCount("Hello, world! 你好。"))
        // 120 sentences, each ending in 。, are followed by a 900-character run of 长 with no
        // sentence end. All of it is on page 3, which every chunk must keep.
        val text = (1..120).joinToString("") { "第${it}句讲的是太阳能电池板的清洁方法。" } + "长".repeat(900)
        val chunks = TextChunker(tokenizer).chunk(listOf(ParsedSection(text, page = 3)))
        assertTrue(chunks.size > 4)
        chunks.forEach {
            assertEquals(3, it.page)
            assertTrue(tokenizer.tokenCount(it.text) <= 360)
        }
        // The run with no sentence end is cut into windows of at most 360 tokens.
        val (cut, sentences) = chunks.partition { chunk -> chunk.text.all { it == '长' } }
        // Each 长 is one CJK token, so these lengths equal token counts; with the 80-character
        // overlap checked next, windows of 360, 360 and 340 span 360 + 280 + 260 = 900 characters.
        assertEquals(listOf(360, 360, 340), cut.map { it.text.length })
        // Consecutive sentence chunks overlap: each one starts with the last 80 characters of the
        // chunk before it.
        sentences.zipWithNext().forEach { (a, b) -> assertTrue(b.text.startsWith(a.text.takeLast(80))) }
    }

    @Test
    fun parserReadsTxtDocxPdfAndRejectsOthers() {
        val parser = DocumentParser(context)
        val txt = File(dir, "a.txt").apply { writeText("\uFEFF正文") }
        // The leading byte-order mark is expected to be dropped from plain text.
        assertEquals(listOf(ParsedSection("正文")), parser.parse(txt, "text/plain"))

        val docx = File(dir, "b.docx")
        ZipOutputStream(docx.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("word/document.xml"))
            val body = "<w:p><w:r><w:t>第一段</w:t></w:r></w:p><w:p><w:r><w:t>第二</w:t><w:tab/><w:t>段</w:t></w:r></w:p>"
            zip.write("""<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>$body</w:body></w:document>""".toByteArray())
        }
        // An empty MIME type still gives docx parsing for b.docx; each w:p ends in a newline and
        // w:tab becomes a tab, so the second paragraph's runs join as 第二\t段.
        assertEquals(listOf(ParsedSection("第一段\n第二\t段\n")), parser.parse(docx, ""))

        val pdf = File(dir, "c.pdf")
        PDDocument().use { document ->
            repeat(2) { index ->
                val page = PDPage().also(document::addPage)
                // Only the second page gets text; the blank first page is expected to yield no
                // section, and page numbers count from 1.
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

        // An unsupported extension fails with a message naming it, while a whitespace-only
        // Markdown file gives an empty list rather than an error.
        val error = assertThrows(IllegalStateException::class.java) { parser.parse(File(dir, "d.xls").apply { writeText("x") }, "") }
        assertEquals("暂不支持 xls 格式", error.message)
        assertEquals(emptyList<ParsedSection>(), parser.parse(File(dir, "e.md").apply { writeText(" \n") }, ""))
    }

    /** Picked documents, as content:// URIs that the app reads through its ContentResolver. */
    private fun documents(vararg names: String): List<Uri> {
        // Registers Files under the authority "files" so display-name queries for these URIs reach
        // it; getValue throws for a name missing from texts.
        Robolectric.setupContentProvider(Files::class.java, "files")
        val texts = mapOf(
            "cat.txt" to "猫是一种小型家养动物，喜欢睡觉和抓老鼠。猫的寿命一般是十五年。",
            "bread.md" to "# 面包\n烤面包需要面粉、酵母、水和盐，先揉面再发酵，然后放进烤箱烘烤。",
            "empty.txt" to "\n",
        )
        return names.map { name ->
            Uri.parse("content://files/$name").also { shadowOf(context.contentResolver).registerInputStream(it, texts.getValue(name).byteInputStream()) }
        }
    }

    @Test
    fun importSearchAndReload() = runBlocking {
        val repository = RagRepository(context)
        val folder = repository.createFolder("  ")
        // A blank folder name falls back to the default name.
        assertEquals("新知识库", folder.name)
        repository.importDocuments(folder.id, documents("cat.txt", "bread.md"))

        val results = repository.search(folder.id, "怎样烤面包？")
        // The baking question ranks bread.md above cat.txt, and both documents are still returned.
        assertEquals(listOf("bread.md", "cat.txt"), results.map { it.chunk.sourceName })
        assertTrue(results[0].score > results[1].score)

        // A new repository reads back what the store saved.
        val none = FloatArray(0)
        // Data-class equality compares FloatArray fields by reference, so embeddings are swapped
        // for one shared empty array and compared separately as lists.
        fun RagSnapshot.plain() = copy(chunks = chunks.map { it.copy(embedding = none) }) to chunks.map { it.embedding.toList() }
        assertEquals(repository.currentSnapshot().plain(), RagRepository(context).currentSnapshot().plain())

        repository.deleteDocument(repository.currentSnapshot().documents.single { it.name == "cat.txt" }.id)
        assertEquals(listOf("bread.md"), repository.search(folder.id, "猫").map { it.chunk.sourceName })
        repository.deleteFolder(folder.id)
        // After the folder is deleted, a fresh repository is expected to start from an empty
        // RagSnapshot.
        assertEquals(RagSnapshot(), RagRepository(context).currentSnapshot())
    }

    @Test
    fun ragModeAnswersFromImportedDocumentsOnly() {
        ModelManager.getModelFilePath(context).apply {
            parentFile!!.mkdirs()
            // A file of the size deployment accepts lets the local model load.
            RandomAccessFile(this, "rw").use { it.setLength(688_065_920L) }
        }
        val vm = ChatViewModel(context)
        fun await(condition: () -> Boolean) {
            // Up to 3000 passes of 10 ms, about 30 s, run main-looper tasks before each check.
            repeat(3000) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
                Thread.sleep(10)
            }
            throw AssertionError("timed out")
        }
        fun reply(text: String): UiMessage {
            vm.sendMessage(text)
            await { !vm.uiState.value.isGenerating }
            return vm.uiState.value.messages.last()
        }
        try {
            await { vm.uiState.value.isModelReady }
            vm.selectChatMode(ChatMode.RAG)
            vm.createKnowledgeFolder("烘焙")
            await { vm.uiState.value.selectedRagFolderId != null }
            vm.importKnowledgeDocuments(vm.uiState.value.selectedRagFolderId!!, documents("bread.md", "empty.txt"))
            await { !vm.uiState.value.isRagIndexing }
            // bread.md becomes one READY chunk, while empty.txt, holding only a newline, is marked
            // ERROR with no chunks and the reason shown to the user.
            assertEquals(
                mapOf("bread.md" to Triple(DocumentStatus.READY, 1, null), "empty.txt" to Triple(DocumentStatus.ERROR, 0, "文档中没有可检索的文字")),
                vm.uiState.value.knowledgeDocuments.associate { it.name to Triple(it.status, it.chunkCount, it.error) },
            )

            val answer = reply("根据文档，怎样烤面包？")
            assertEquals(listOf("bread.md"), answer.ragSources.map { it.sourceName })
            assertTrue(answer.content, answer.content.contains("烤面包需要面粉"))
            val none = reply("根据文档，火箭发动机的推力是多少？")
            // A question the document cannot answer gets the fixed no-content reply with no
            // sources listed.
            assertTrue(none.content, none.content.startsWith("我在当前知识库中没有找到足够可靠的相关内容"))
            assertEquals(emptyList<Any>(), none.ragSources)
        } finally {
            // Cancelling the view model's scope stops its coroutines so they don't keep running
            // after the test.
            vm.viewModelScope.cancel()
        }
    }

    /** Names the documents under content://files/NAME, as a document picker would. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only query does anything: it returns the URI's last path segment as DISPLAY_NAME, and
         * the write methods change nothing.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }
}
