/*
 * Checks ModelManager's file-size rule for deploying the local model, and checks that LlamaModel
 * yields nothing unless a model is loaded. placeModelFile creates or resizes the model file to a
 * given length, and deploy returns deployModel's result paired with every progress value it
 * reported.
 */
package com.meldator.anan.model

import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The local model's deployment and load rules; the chat jobs on it are in ChatViewModelTest. */
@RunWith(RobolectricTestRunner::class)
class LocalModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val modelFile = ModelManager.getModelFilePath(app)

    private fun placeModelFile(size: Long) {
        modelFile.parentFile!!.mkdirs()
        RandomAccessFile(modelFile, "rw").use { it.setLength(size) }
    }

    /**
     * runBlocking lets the suspend deployModel run to completion inside a plain test method.
     */
    private fun deploy(): Pair<Boolean, List<Float>> = runBlocking {
        val progress = mutableListOf<Float>()
        ModelManager.deployModel(app) { progress += it } to progress
    }

    @Test
    fun onlyAModelFileOfTheExactSizeCountsAsDeployed() {
        // No asset ships with the app, so a missing or wrong-sized file can't be deployed.
        assertEquals(false to emptyList<Float>(), deploy())
        assertFalse(modelFile.exists())

        // A wrong-sized file is expected to be deleted by the check, not merely rejected, both at
        // 1 000 bytes and at one byte under the accepted size.
        placeModelFile(1_000L)
        assertFalse(ModelManager.isModelDeployed(app))
        assertFalse(modelFile.exists())
        placeModelFile(688_065_919L)
        assertEquals(false to emptyList<Float>(), deploy())
        assertFalse(modelFile.exists())

        placeModelFile(688_065_920L)
        assertTrue(ModelManager.isModelDeployed(app))
        // At the exact size, deployment succeeds at once with a single progress report of 1.
        assertEquals(true to listOf(1f), deploy())
        assertTrue(modelFile.exists())
    }

    @Test
    fun theEngineIsUsedOnlyWhileAModelIsLoaded() {
        val model = ModelManager.llamaModel
        val hello = listOf(ChatMessage("user", "你好"))
        ModelManager.release()
        assertFalse(runBlocking { ModelManager.loadModel(app) })
        val tokens = mutableListOf<String>()
        var completed: String? = null
        val callback = object : LlamaModel.GenerationCallback {
            override fun onToken(token: String) { tokens += token }
            override fun onComplete(fullResponse: String) { completed = fullResponse }
        }
        // Without a loaded model the template is empty, generate emits no tokens and completes
        // with an empty string, and the prefill benchmark returns -1.
        assertEquals("", model.applyChatTemplate(hello, enableThinking = false))
        model.generate(prompt = "你好", callback = callback)
        assertEquals(emptyList<String>() to "", tokens to completed)
        assertEquals(-1L, ModelManager.benchmarkPrefillMs())

        placeModelFile(688_065_920L)
        assertTrue(runBlocking { ModelManager.loadModel(app) })
        assertTrue(model.applyChatTemplate(hello, enableThinking = false).isNotEmpty())
        // release is called twice to check that releasing an already released model does not fail.
        ModelManager.release()
        ModelManager.release()
        assertEquals("", model.applyChatTemplate(hello, enableThinking = false))
    }
}
