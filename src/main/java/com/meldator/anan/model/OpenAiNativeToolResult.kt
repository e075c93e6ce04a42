/*
 * Pairs a response's optional tool call with its text content.
 */
package com.meldator.anan.model

data class OpenAiNativeToolResult(
    val toolCall: OpenAiNativeToolCall?,
    val content: String
)
