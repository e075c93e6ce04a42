/*
 * Reads answer text, reasoning text and tool calls from chat completion JSON, either streamed
 * chunks or full responses. Each public reader looks only at the first element of choices, using
 * delta for chunks and message otherwise. runCatching turns malformed JSON into an empty result or
 * null instead of an exception. stringValue and reasoningValue are the shared helpers.
 */
package com.meldator.anan.model

import org.json.JSONObject

object OpenAiResponseParser {
    fun streamDelta(payload: String, reasoningMode: ReasoningFieldMode = ReasoningFieldMode.AUTO): OpenAiStreamDelta =
        runCatching {
            val delta = JSONObject(payload).optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")
            OpenAiStreamDelta(
                content = stringValue(delta, "content"),
                reasoningContent = reasoningValue(delta, reasoningMode)
            )
        }.getOrDefault(OpenAiStreamDelta())

    fun streamContent(payload: String): String = streamDelta(payload).content

    fun messageContent(payload: String): String =
        runCatching {
            val message = JSONObject(payload).optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
            stringValue(message, "content")
        }.getOrDefault("")

    fun messageReasoning(payload: String, reasoningMode: ReasoningFieldMode = ReasoningFieldMode.AUTO): String =
        runCatching {
            val message = JSONObject(payload).optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")
            reasoningValue(message, reasoningMode)
        }.getOrDefault("")

    fun messageToolCall(payload: String): OpenAiNativeToolCall? =
        runCatching {
            // This return null exits messageToolCall itself, because runCatching takes an inline
            // lambda.
            val message = JSONObject(payload)
                .optJSONArray("choices")
                ?.optJSONObject(0)
                ?.optJSONObject("message")
                ?: return null
            // The first tool_calls entry wins, and function_call is read only when that path is
            // missing.
            val functionCall = message.optJSONArray("tool_calls")?.optJSONObject(0)?.optJSONObject("function")
                ?: message.optJSONObject("function_call")
                ?: return null
            val name = stringValue(functionCall, "name").trim()
            if (name.isBlank()) return null
            // Missing or blank arguments become "{}", so callers get JSON object text rather than
            // an empty string.
            val arguments = stringValue(functionCall, "arguments").ifBlank { "{}" }
            OpenAiNativeToolCall(name, arguments)
        }.getOrNull()

    private fun reasoningValue(json: JSONObject?, mode: ReasoningFieldMode): String = when (mode) {
        // Example: reasoning_content "" and reasoning "x" yields "x", since blank
        // reasoning_content falls through.
        ReasoningFieldMode.AUTO -> stringValue(json, "reasoning_content").ifBlank { stringValue(json, "reasoning") }
        ReasoningFieldMode.REASONING_CONTENT -> stringValue(json, "reasoning_content")
        ReasoningFieldMode.REASONING -> stringValue(json, "reasoning")
        ReasoningFieldMode.NONE -> ""
    }

    /**
     * A number, object or JSON null under the key gives "", not its text form.
     */
    fun stringValue(json: JSONObject?, key: String): String =
        when (val value = json?.opt(key)) {
            is String -> value
            else -> ""
        }
}
