/*
 * Kotlin front end to a native llama.cpp library that is loaded when the class is first
 * initialized. loadModel must succeed first, because it sets the isLoaded flag. Until then,
 * applyChatTemplate returns an empty string, generate completes with an empty response, and
 * benchmarkPrefillMs returns -1. generate streams text through GenerationCallback. release frees
 * native memory and clears the flag so another model can be loaded.
 */
package com.meldator.anan.model

import android.util.Log

class LlamaModel {
    companion object {
        private const val TAG = "LlamaModel"

        /**
         * Runs at class initialization, so the JNI library is present before any external function
         * is called.
         */
        init {
            System.loadLibrary("anan_jni")
        }
    }

    /**
     * Guards the calls that need a model; only a successful loadModel sets it true, and release
     * clears it.
     */
    private var isLoaded = false

    fun loadModel(
        modelPath: String,
        contextSize: Int = 2048,
        threads: Int = 4,
        batchThreads: Int = threads,
        nGpuLayers: Int = -1
    ): Boolean {
        return try {
            // A nonzero native handle counts as success; the handle value itself is not kept.
            isLoaded = nativeLoadModel(modelPath, contextSize, threads, batchThreads, nGpuLayers) != 0L
            Log.i(TAG, "Model loaded: $isLoaded")
            isLoaded
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load model", e)
            false
        }
    }

    fun applyChatTemplate(messages: List<ChatMessage>, enableThinking: Boolean): String {
        if (!isLoaded) {
            return ""
        }
        return nativeApplyChatTemplate(messages.toTypedArray(), enableThinking)
    }

    fun generate(
        prompt: String,
        maxTokens: Int = 1024,
        temperature: Float = 0.7f,
        topP: Float = 0.95f,
        repeatPenalty: Float = 1.08f,
        grammar: String? = null,
        callback: GenerationCallback
    ) {
        // Without a model the callback still finishes exactly once with an empty response, and
        // onToken is never called.
        if (!isLoaded) {
            callback.onComplete("")
            return
        }
        nativeGenerate(prompt, maxTokens, temperature, topP, repeatPenalty, grammar, callback)
    }

    fun stopGeneration() {
        nativeStopGeneration()
    }

    fun release() {
        if (isLoaded) {
            nativeFreeModel()
            isLoaded = false
            Log.i(TAG, "Model released")
        }
    }

    val isModelLoaded: Boolean get() = isLoaded
    fun getGpuDescription(): String = nativeGetGpuDescription()
    fun getActiveBackend(): String = nativeGetActiveBackend()
    /**
     * Returns -1 to signal that no model is loaded; otherwise the native benchmark result.
     */
    fun benchmarkPrefillMs(): Long =
        if (isLoaded) nativeBenchmarkPrefill() else -1L

    /**
     * onToken receives pieces of output as they are produced; onComplete receives the full
     * response.
     */
    interface GenerationCallback {
        fun onToken(token: String)
        fun onComplete(fullResponse: String)
    }

    private external fun nativeLoadModel(
        modelPath: String,
        nCtx: Int,
        nThreads: Int,
        nThreadsBatch: Int,
        nGpuLayers: Int
    ): Long

    private external fun nativeBenchmarkPrefill(): Long

    private external fun nativeApplyChatTemplate(
        messages: Array<ChatMessage>,
        enableThinking: Boolean
    ): String

    private external fun nativeGenerate(
        prompt: String,
        maxTokens: Int,
        temperature: Float,
        topP: Float,
        repeatPenalty: Float,
        grammar: String?,
        callback: GenerationCallback
    )

    private external fun nativeStopGeneration()
    private external fun nativeFreeModel()
    private external fun nativeGetActiveBackend(): String
    private external fun nativeGetGpuDescription(): String
}
