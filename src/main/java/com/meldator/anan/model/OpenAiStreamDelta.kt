/*
 * Holds one streamed chunk's answer and reasoning text, each empty when missing.
 */
package com.meldator.anan.model

data class OpenAiStreamDelta(
    val content: String = "",
    val reasoningContent: String = ""
)
