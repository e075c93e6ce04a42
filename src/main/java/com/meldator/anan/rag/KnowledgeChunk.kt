/*
 * One embedded piece of a document's text, with its folder, source name and optional page.
 */
package com.meldator.anan.rag

data class KnowledgeChunk(
    val id: String,
    val documentId: String,
    val folderId: String,
    val sourceName: String,
    val page: Int?,
    val position: Int,
    val text: String,
    val embedding: FloatArray,
)
