/*
 * Persists the knowledge base under a rag directory in app storage as two files: folders and
 * documents go into a JSON metadata file, and chunks with their embedding vectors go into a
 * length-prefixed binary file. save writes both from one RagSnapshot, metadata first, each through
 * a temporary file that then replaces the target. load reads the two files independently, so a
 * problem in one still leaves whatever the other yields. Parse and read failures are caught inside
 * load and produce fewer or no entries instead of an exception.
 */
package com.meldator.anan.rag

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class RagStore(context: Context) {
    /**
     * Created at construction so later reads and writes can assume the folder exists; the result
     * of mkdirs is not checked.
     */
    private val directory = File(context.filesDir, "rag").apply { mkdirs() }
    private val metadataFile = File(directory, "metadata.json")
    private val chunksFile = File(directory, "chunks.bin")

    /**
     * Missing metadata gives empty folder and document lists, and chunks come from loadChunks on
     * their own, so either file may be absent.
     */
    fun load(): RagSnapshot {
        val folders = mutableListOf<KnowledgeFolder>()
        val documents = mutableListOf<KnowledgeDocument>()
        // Any exception is swallowed here. Entries parsed before the failure stay in the lists, so
        // a broken document entry keeps every folder and the earlier documents but drops the rest.
        runCatching {
            if (metadataFile.exists()) {
                val root = JSONObject(metadataFile.readText(Charsets.UTF_8))
                root.optJSONArray("folders")?.let { array ->
                    for (index in 0 until array.length()) {
                        val item = array.getJSONObject(index)
                        folders += KnowledgeFolder(
                            id = item.getString("id"),
                            name = item.getString("name"),
                            createdAt = item.getLong("createdAt")
                        )
                    }
                }
                root.optJSONArray("documents")?.let { array ->
                    for (index in 0 until array.length()) {
                        val item = array.getJSONObject(index)
                        // An unknown or missing status falls back to ERROR, and an empty error
                        // string becomes null again. A required field read with get* that is
                        // absent aborts the rest of the parse.
                        documents += KnowledgeDocument(
                            id = item.getString("id"),
                            folderId = item.getString("folderId"),
                            name = item.getString("name"),
                            mimeType = item.optString("mimeType"),
                            localPath = item.optString("localPath"),
                            status = runCatching { DocumentStatus.valueOf(item.getString("status")) }
                                .getOrDefault(DocumentStatus.ERROR),
                            chunkCount = item.optInt("chunkCount"),
                            error = item.optString("error").takeIf { it.isNotBlank() },
                            createdAt = item.getLong("createdAt")
                        )
                    }
                }
            }
        }
        return RagSnapshot(folders = folders, documents = documents, chunks = loadChunks())
    }

    /**
     * Synchronized on this instance so two saves cannot interleave their writes to the shared
     * temporary files.
     */
    @Synchronized
    fun save(snapshot: RagSnapshot) {
        val metadata = JSONObject().apply {
            put("version", 1)
            put("folders", JSONArray().apply {
                snapshot.folders.forEach { folder ->
                    put(JSONObject().apply {
                        put("id", folder.id)
                        put("name", folder.name)
                        put("createdAt", folder.createdAt)
                    })
                }
            })
            put("documents", JSONArray().apply {
                snapshot.documents.forEach { document ->
                    put(JSONObject().apply {
                        put("id", document.id)
                        put("folderId", document.folderId)
                        put("name", document.name)
                        put("mimeType", document.mimeType)
                        put("localPath", document.localPath)
                        put("status", document.status.name)
                        put("chunkCount", document.chunkCount)
                        // A null error is stored as an empty string, which load maps back to null.
                        put("error", document.error.orEmpty())
                        put("createdAt", document.createdAt)
                    })
                }
            })
        }
        // Metadata is replaced before the chunk file, and each file is replaced on its own.
        atomicWrite(metadataFile) { it.writeText(metadata.toString(), Charsets.UTF_8) }
        atomicWrite(chunksFile) { output ->
            DataOutputStream(BufferedOutputStream(FileOutputStream(output))).use { out ->
                // Index header: magic number, then format version
                out.writeInt(0x414E5247)
                out.writeInt(1)
                // The count comes before the records so the reader knows exactly how many to
                // build.
                out.writeInt(snapshot.chunks.size)
                snapshot.chunks.forEach { chunk ->
                    out.writeString(chunk.id)
                    out.writeString(chunk.documentId)
                    out.writeString(chunk.folderId)
                    out.writeString(chunk.sourceName)
                    // A null page is encoded as -1; the reader turns any negative value back into
                    // null.
                    out.writeInt(chunk.page ?: -1)
                    out.writeInt(chunk.position)
                    out.writeString(chunk.text)
                    // The vector length precedes its floats, so each chunk can carry an embedding
                    // of any size, including zero.
                    out.writeInt(chunk.embedding.size)
                    chunk.embedding.forEach(out::writeFloat)
                }
            }
        }
    }

    private fun loadChunks(): List<KnowledgeChunk> {
        if (!chunksFile.exists()) return emptyList()
        // Any failure discards the whole index and returns an empty list rather than the chunks
        // read so far. Failures include a wrong header, a negative count, a truncated file or an
        // oversized string.
        return runCatching {
            DataInputStream(BufferedInputStream(FileInputStream(chunksFile))).use { input ->
                if (input.readInt() != 0x414E5247) throw IllegalStateException("Invalid RAG index")
                if (input.readInt() != 1) throw IllegalStateException("Unsupported RAG index version")
                val count = input.readInt()
                List(count) {
                    val id = input.readString()
                    val documentId = input.readString()
                    val folderId = input.readString()
                    val source = input.readString()
                    val page = input.readInt().takeIf { it >= 0 }
                    val position = input.readInt()
                    val text = input.readString()
                    val vectorSize = input.readInt()
                    val vector = FloatArray(vectorSize) { input.readFloat() }
                    KnowledgeChunk(id, documentId, folderId, source, page, position, text, vector)
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Writes into a sibling named after the target plus .tmp, for example chunks.bin.tmp, then
     * renames it over the target. If the rename fails, the temporary file is copied over the
     * target and then deleted.
     */
    private fun atomicWrite(target: File, write: (File) -> Unit) {
        target.parentFile?.mkdirs()
        val temporary = File(target.parentFile, "${target.name}.tmp")
        write(temporary)
        if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
    }

    /**
     * Each string is written as a 4-byte big-endian byte count followed by its UTF-8 bytes, which
     * is the format readString expects.
     */
    private fun DataOutputStream.writeString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readString(): String {
        val length = readInt()
        // A length outside 0 to 16 MiB is treated as corruption, so a damaged count cannot
        // allocate a huge array. loadChunks catches the resulting exception.
        if (length < 0 || length > 16 * 1024 * 1024) throw EOFException()
        val bytes = ByteArray(length)
        readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }
}
