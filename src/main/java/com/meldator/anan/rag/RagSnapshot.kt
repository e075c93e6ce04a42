/*
 * Holds the folders, documents and chunks that RagStore saves and loads together.
 */
package com.meldator.anan.rag

data class RagSnapshot(
    val folders: List<KnowledgeFolder> = emptyList(),
    val documents: List<KnowledgeDocument> = emptyList(),
    val chunks: List<KnowledgeChunk> = emptyList()
)
