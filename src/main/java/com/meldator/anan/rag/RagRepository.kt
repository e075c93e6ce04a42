/*
 * Keeps a knowledge base of folders, documents and embedded text chunks in one in-memory snapshot
 * that is mirrored to RagStore, and copies imported files into app storage. Every write swaps in a
 * new snapshot under the mutex and saves it at once. An import records each document as INDEXING,
 * then copies, parses, chunks and embeds it before marking it READY or ERROR. Search reads the
 * snapshot without the lock and ranks one folder's chunks against an embedded query.
 */
package com.meldator.anan.rag

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class RagRepository(private val context: Context) {
    private val store = RagStore(context)
    private val mutex = Mutex()
    /**
     * Loaded once when the repository is built; currentSnapshot and search read it without taking
     * the mutex.
     */
    private var snapshot = store.load()

    fun currentSnapshot(): RagSnapshot = snapshot

    suspend fun createFolder(name: String): KnowledgeFolder = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The name is trimmed, and a blank or whitespace-only name falls back to the default
            // label.
            val folder = KnowledgeFolder(
                id = UUID.randomUUID().toString(),
                name = name.trim().ifBlank { "新知识库" },
                createdAt = System.currentTimeMillis(),
            )
            snapshot = snapshot.copy(folders = snapshot.folders + folder)
            store.save(snapshot)
            folder
        }
    }

    suspend fun deleteFolder(folderId: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Each document file is deleted before the snapshot drops its record; the folder
            // directory is then removed recursively, which also clears stray files.
            snapshot.documents.filter { it.folderId == folderId }.forEach { File(it.localPath).delete() }
            snapshot = snapshot.copy(
                folders = snapshot.folders.filterNot { it.id == folderId },
                documents = snapshot.documents.filterNot { it.folderId == folderId },
                chunks = snapshot.chunks.filterNot { it.folderId == folderId },
            )
            store.save(snapshot)
            File(context.filesDir, "rag/documents/$folderId").deleteRecursively()
        }
    }

    suspend fun deleteDocument(documentId: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // An unknown id deletes nothing and filters nothing, but the unchanged snapshot is
            // still saved.
            snapshot.documents.firstOrNull { it.id == documentId }?.let { File(it.localPath).delete() }
            snapshot = snapshot.copy(
                documents = snapshot.documents.filterNot { it.id == documentId },
                chunks = snapshot.chunks.filterNot { it.documentId == documentId },
            )
            store.save(snapshot)
        }
    }

    suspend fun importDocuments(folderId: String, uris: List<Uri>, onUpdate: (RagSnapshot) -> Unit = {}) = withContext(Dispatchers.IO) {
        // Returns before the tokenizer, parser or embedder are created, so an empty pick costs
        // nothing.
        if (uris.isEmpty()) return@withContext
        val tokenizer = BertTokenizer(context)
        val chunker = TextChunker(tokenizer)
        val parser = DocumentParser(context)
        // One embedder serves the whole batch, and use closes it after the loop even if an
        // exception escapes.
        BgeEmbedder(context).use { embedder ->
            for (uri in uris) {
                val id = UUID.randomUUID().toString()
                val name = queryDisplayName(uri) ?: "未命名文档"
                val mime = context.contentResolver.getType(uri).orEmpty()
                // For example, "notes.pdf" gives "pdf" and "README" gives "", so the copy is
                // stored as "<id>.pdf" or as just "<id>".
                val extension = name.substringAfterLast('.', "")
                val outputDir = File(context.filesDir, "rag/documents/$folderId").also { it.mkdirs() }
                val destination = File(outputDir, if (extension.isBlank()) id else "$id.$extension")
                val document = KnowledgeDocument(
                    id = id,
                    folderId = folderId,
                    name = name,
                    mimeType = mime,
                    localPath = destination.absolutePath,
                    status = DocumentStatus.INDEXING,
                    chunkCount = 0,
                    createdAt = System.currentTimeMillis(),
                )
                // The document is recorded as INDEXING before copying, so onUpdate can show it
                // while it is being processed.
                mutate { current -> current.copy(documents = current.documents + document) }
                onUpdate(snapshot)
                try {
                    context.contentResolver.openInputStream(uri).use { input ->
                        checkNotNull(input) { "无法读取文档" }
                        destination.outputStream().buffered().use { output -> input.copyTo(output) }
                    }
                    val sections = parser.parse(destination, mime)
                    val parts = chunker.chunk(sections)
                    // An empty chunk list is turned into an exception, which the catch below
                    // records as the document's ERROR message.
                    if (parts.isEmpty()) error(if (extension.equals("pdf", true)) "PDF 中没有可检索文字；如果是扫描版，请先使用 OCR 转为可选文字" else "文档中没有可检索的文字")
                    val chunks = parts.mapIndexed { index, part ->
                        KnowledgeChunk(
                            id = UUID.randomUUID().toString(),
                            documentId = id,
                            folderId = folderId,
                            sourceName = name,
                            page = part.page,
                            position = index,
                            text = part.text,
                            embedding = embedder.embed(part.text),
                        )
                    }
                    // Existing chunks for this id are dropped before the new ones are appended, so
                    // chunks for one document never appear twice.
                    mutate { current ->
                        current.copy(
                            documents = current.documents.map {
                                if (it.id == id) it.copy(status = DocumentStatus.READY, chunkCount = chunks.size, error = null) else it
                            },
                            chunks = current.chunks.filterNot { it.documentId == id } + chunks,
                        )
                    }
                } catch (error: Throwable) {
                    // The partial copy is removed and the document is kept as ERROR, and any other
                    // failure moves on to the next uri.
                    destination.delete()
                    mutate { current ->
                        current.copy(
                            documents = current.documents.map {
                                if (it.id == id) it.copy(status = DocumentStatus.ERROR, error = error.message ?: "索引失败") else it
                            },
                        )
                    }
                    // A cancelled import stops here, after its unfinished document is cleaned up.
                    if (error is CancellationException) throw error
                }
                // Runs after each document, whether it succeeded or failed, unless cancellation
                // was rethrown.
                onUpdate(snapshot)
            }
        }
    }

    suspend fun search(folderId: String, query: String, topK: Int = 5): List<RagSearchResult> = withContext(Dispatchers.IO) {
        val candidates = snapshot.chunks.filter { it.folderId == folderId }
        if (candidates.isEmpty()) return@withContext emptyList()
        // A fresh embedder is created for each search, and the query gets a fixed instruction
        // prefix that the stored chunk texts do not have.
        val queryVector = BgeEmbedder(context).use { embedder ->
            embedder.embed("为这个句子生成表示以用于检索相关文章：$query")
        }
        // Scores are raw dot products. take returns every candidate when topK exceeds their count,
        // and none when topK is 0.
        candidates
            .map { RagSearchResult(it, dot(queryVector, it.embedding)) }
            .sortedByDescending { it.score }
            .take(topK)
    }

    /**
     * The lock covers only the transform and the save, so parsing and embedding in importDocuments
     * run outside it.
     */
    private suspend fun mutate(transform: (RagSnapshot) -> RagSnapshot) = mutex.withLock {
        snapshot = transform(snapshot)
        store.save(snapshot)
    }

    /**
     * A null cursor or an empty result yields null, which the caller replaces with a default name.
     */
    private fun queryDisplayName(uri: Uri): String? = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    private fun dot(left: FloatArray, right: FloatArray): Float {
        var value = 0f
        // Only the shorter length is used, so [1,2,3]·[4,5] = 1·4 + 2·5 = 14.
        for (index in 0 until minOf(left.size, right.size)) value += left[index] * right[index]
        return value
    }
}
