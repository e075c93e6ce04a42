/*
 * A matched chunk paired with its search score.
 */
package com.meldator.anan.rag

data class RagSearchResult(val chunk: KnowledgeChunk, val score: Float)
