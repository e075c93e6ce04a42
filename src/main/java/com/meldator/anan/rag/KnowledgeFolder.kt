/*
 * A named folder that groups documents, with its creation time.
 */
package com.meldator.anan.rag

data class KnowledgeFolder(
    val id: String,
    val name: String,
    val createdAt: Long,
)
