/*
 * Describes one chat message for display, with reasoning text, cited sources, execution steps and
 * streaming or loading state.
 */
package com.meldator.anan.ui.chat

data class UiMessage(
    val id: Long = System.nanoTime(),
    val role: String,
    val content: String = "",
    val thinkingContent: String = "",
    val rawContent: String = "",
    val usedThinkingMode: Boolean = false,
    val ragSourceCount: Int = 0,
    val ragSources: List<RagCitation> = emptyList(),
    val executionSteps: List<String> = emptyList(),
    val loadingStatus: String = "",
    val isStreaming: Boolean = false
)
