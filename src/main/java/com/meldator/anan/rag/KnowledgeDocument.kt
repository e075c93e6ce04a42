/*
 * A stored document in a folder, with its file path, indexing status, chunk count and optional
 * error.
 */
package com.meldator.anan.rag

data class KnowledgeDocument(
    val id: String,
    val folderId: String,
    val name: String,
    val mimeType: String,
    val localPath: String,
    val status: DocumentStatus,
    val chunkCount: Int,
    val error: String? = null,
    val createdAt: Long,
)
