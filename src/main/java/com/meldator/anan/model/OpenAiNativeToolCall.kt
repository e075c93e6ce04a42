/*
 * Holds one tool call's name and its arguments as a string.
 */
package com.meldator.anan.model

data class OpenAiNativeToolCall(
    val name: String,
    val arguments: String
)
