package com.meldator.anan.rag

import android.content.Context
import dev.langchain4j.model.embedding.onnx.allminilml6v2q.AllMiniLmL6V2QuantizedEmbeddingModel
import java.io.Closeable

/**
 * Stands in for the BGE embedding model, which can't be had here: langchain4j's quantized
 * all-MiniLM-L6-v2 (ONNX) turns a text into a normalised 384-dimension vector, so a dot product
 * of two vectors is their cosine similarity, as with BGE.
 */
class BgeEmbedder(context: Context) : Closeable {
    private val model = AllMiniLmL6V2QuantizedEmbeddingModel()

    fun embed(text: String): FloatArray = model.embed(text).content().vector()

    /**
     * The library keeps one shared ONNX session for the process, so there is nothing to free here.
     */
    override fun close() = Unit
}
