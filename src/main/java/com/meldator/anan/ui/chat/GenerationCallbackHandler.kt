package com.meldator.anan.ui.chat

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.meldator.anan.model.LlamaModel
import com.meldator.anan.model.ModelManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * LlamaModel.GenerationCallback implementation
 */
private class GenerationCallbackHandler(
    private val viewModel: ChatViewModel,
    private val streamedRaw: StringBuilder,
    private val thinkingCharBudget: Int?,
    private val quickFallbackRequested: AtomicBoolean,
    private val messageId: Long,
    private val enableThinking: Boolean
) : LlamaModel.GenerationCallback {

    override fun onToken(token: String) {
        viewModel.lastTokenTimeMs = System.currentTimeMillis()
        streamedRaw.append(token)
        // Budget applies only until "</think>" appears. E.g. budget 2000: the token that brings
        // the buffer to 2000 chars stops generation. compareAndSet makes only the first crossing
        // trigger the stop.
        if (thinkingCharBudget != null &&
            "</think>" !in streamedRaw &&
            streamedRaw.length >= thinkingCharBudget &&
            quickFallbackRequested.compareAndSet(false, true)
        ) {
            Log.i("ChatViewModel", "RAG thinking budget reached; switching to Quick answer")
            ModelManager.llamaModel.stopGeneration()
            return
        }
        // After fallback, later tokens are dropped from the displayed message.
        if (quickFallbackRequested.get()) return
        try {
            // Each token is appended on the Main dispatcher.
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                viewModel.appendToken(messageId, token, enableThinking)
            }
        } catch (e: Exception) {
            Log.e("ChatViewModel", "onToken error", e)
        }
    }

    override fun onComplete(fullResponse: String) {
        // The stopped generation's completion is ignored once fallback was requested.
        if (quickFallbackRequested.get()) return
        try {
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                viewModel.watchdogJob?.cancel()
                viewModel.finalizeMessage(
                    messageId,
                    if (fullResponse.isEmpty()) "[No response generated]" else fullResponse,
                    enableThinking
                )
                viewModel._uiState.update { it.copy(isGenerating = false) }
            }
        } catch (e: Exception) {
            Log.e("ChatViewModel", "onComplete error", e)
        }
    }
}
