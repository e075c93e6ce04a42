/*
 * Marks a document as still indexing, ready, or failed.
 */
package com.meldator.anan.rag

enum class DocumentStatus { INDEXING, READY, ERROR }
