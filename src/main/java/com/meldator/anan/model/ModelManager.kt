/*
 * Copies a bundled GGUF model from the app's assets into internal storage and then drives a single
 * shared LlamaModel instance that loads, releases and reports on it. Deployment treats a file as
 * valid only when its byte count equals the expected size, so a partial or stale copy is deleted
 * and copied again. Callers should deploy or check the file before calling loadModel, which reads
 * the same path. Loading and releasing hold one lock so they never overlap on the shared model.
 */
package com.meldator.anan.model

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manages model file deployment and lifecycle.
 * On first launch, copies the .gguf model from assets to app internal storage.
 */
object ModelManager {

    private const val TAG = "ModelManager"
    private const val MODEL_FILE_NAME = "MiniCPM5-1B-Q4_K_M.gguf"
    private const val MODEL_ASSET_PATH = "models/$MODEL_FILE_NAME"
    /**
     * An exact match with EXPECTED_MODEL_SIZE marks an existing file as valid, while
     * MIN_MODEL_SIZE is only the lower bound checked right after a fresh copy.
     */
    private const val EXPECTED_MODEL_SIZE = 688_065_920L
    private const val MIN_MODEL_SIZE = 688_000_000L

    val llamaModel = LlamaModel()
    private val lifecycleLock = Any()

    fun getModelFilePath(context: Context): File {
        val modelDir = File(context.filesDir, "models")
        return File(modelDir, MODEL_FILE_NAME)
    }

    /**
     * Also deletes a file whose size is wrong, so a later deployModel starts from an empty path.
     */
    fun isModelDeployed(context: Context): Boolean {
        val file = getModelFilePath(context)
        if (!file.exists()) return false
        if (file.length() != EXPECTED_MODEL_SIZE) {
            Log.w(TAG, "Model file size mismatch (${file.length()} bytes, expected $EXPECTED_MODEL_SIZE), deleting")
            file.delete()
            return false
        }
        return true
    }

    suspend fun deployModel(context: Context, onProgress: (Float) -> Unit): Boolean = withContext(Dispatchers.IO) {
        try {
            val modelFile = getModelFilePath(context)
            // A file that is already the expected size skips the copy and reports full progress at
            // once.
            if (modelFile.exists()) {
                if (modelFile.length() != EXPECTED_MODEL_SIZE) {
                    Log.w(TAG, "Existing model file invalid (${modelFile.length()} bytes, expected $EXPECTED_MODEL_SIZE), re-deploying")
                    modelFile.delete()
                } else {
                    onProgress(1.0f)
                    return@withContext true
                }
            }

            modelFile.parentFile?.mkdirs()

            val assets = context.assets
            val inputStream = assets.open(MODEL_ASSET_PATH)
            // When openFd throws, available() is used as an estimate, and a result of 0 turns off
            // progress updates during the copy.
            val totalSize = try {
                val fd = assets.openFd(MODEL_ASSET_PATH)
                val size = fd.length
                fd.close()
                size
            } catch (_: Exception) {
                inputStream.available().toLong()
            }

            inputStream.use { FileOutputStream(modelFile).use { output ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                var totalBytesRead = 0L

                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead
                    if (totalSize > 0) {
                        // For example, 344,032,960 bytes read of 688,065,920 reports 0.5, and the
                        // clamp stops an undersized estimate from reporting more than 1.
                        onProgress((totalBytesRead.toFloat() / totalSize).coerceIn(0f, 1f))
                    }
                }
                output.flush()
            } }

            val deployedSize = modelFile.length()
            Log.i(TAG, "Model deployed: ${modelFile.absolutePath}, size: $deployedSize bytes")

            if (deployedSize < MIN_MODEL_SIZE) {
                Log.e(TAG, "Deployed model file too small: $deployedSize bytes, expected >= $MIN_MODEL_SIZE")
                modelFile.delete()
                return@withContext false
            }

            onProgress(1.0f)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to deploy model", e)
            try {
                getModelFilePath(context).delete()
            } catch (_: Exception) {
            }
            false
        }
    }

    /**
     * Parameters are passed unchanged to LlamaModel, and batchThreads defaults to the value of
     * threads.
     */
    suspend fun loadModel(
        context: Context,
        contextSize: Int = 2048,
        threads: Int = 4,
        batchThreads: Int = threads,
        nGpuLayers: Int = -1
    ): Boolean = withContext(Dispatchers.IO) {
        val modelPath = getModelFilePath(context).absolutePath
        // The same lock as release, so a load cannot run while the model is being freed.
        synchronized(lifecycleLock) {
            llamaModel.loadModel(modelPath, contextSize, threads, batchThreads, nGpuLayers)
        }
    }

    fun release() {
        synchronized(lifecycleLock) {
            llamaModel.release()
        }
    }

    fun gpuDescription(): String = llamaModel.getGpuDescription()

    fun activeBackend(): ActiveInferenceBackend =
        ActiveInferenceBackend.fromNative(llamaModel.getActiveBackend())

    fun benchmarkPrefillMs(): Long = llamaModel.benchmarkPrefillMs()
}
