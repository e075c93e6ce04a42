/*
 * Sends chat-completion requests over HttpURLConnection to an OpenAI-style endpoint and returns
 * the reply text. The public methods for streaming, plain completion, native tool calls and
 * connection tests all pass through the private request method. That method builds the URL,
 * applies authentication and posts a JSON body from OpenAiRequestBody. It then either reads
 * server-sent event lines or parses one JSON response with OpenAiResponseParser. The connection in
 * flight is kept in an atomic reference so that cancel, called from another thread, can disconnect
 * it.
 */
package com.meldator.anan.model

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class OpenAiCompatibleClient {
    /**
     * Holds only the most recently opened connection, so when requests overlap, cancel reaches
     * just the latest one.
     */
    private val activeConnection = AtomicReference<HttpURLConnection?>(null)

    fun cancel() {
        // getAndSet lets only one caller disconnect. Disconnecting makes the blocked read in
        // request throw, and request's finally block still runs.
        activeConnection.getAndSet(null)?.disconnect()
    }

    /**
     * Streams unless the profile's streamingMode is NON_STREAMING. In that mode the parsed
     * reasoning and content are each passed to their callback once. The return value is the full
     * answer without the reasoning.
     */
    fun streamChat(
        profile: ModelProfile,
        apiKey: String,
        messages: List<ChatMessage>,
        maxTokens: Int,
        temperature: Float,
        enableThinking: Boolean = false,
        reasoningEffort: String = "high",
        onThinkingToken: (String) -> Unit = {},
        onToken: (String) -> Unit
    ): String = request(
        profile = profile,
        apiKey = apiKey,
        messages = messages,
        maxTokens = maxTokens,
        temperature = temperature,
        stream = profile.streamingMode != StreamingMode.NON_STREAMING,
        enableThinking = enableThinking,
        reasoningEffort = reasoningEffort,
        onThinkingToken = onThinkingToken,
        onToken = onToken
    )

    /**
     * Never streams and discards both callbacks. Temperature defaults to 0.
     */
    fun completeChat(
        profile: ModelProfile,
        apiKey: String,
        messages: List<ChatMessage>,
        maxTokens: Int,
        temperature: Float = 0f,
        enableThinking: Boolean = false,
        reasoningEffort: String = "high"
    ): String = request(
        profile = profile,
        apiKey = apiKey,
        messages = messages,
        maxTokens = maxTokens,
        temperature = temperature,
        stream = false,
        enableThinking = enableThinking,
        reasoningEffort = reasoningEffort,
        onThinkingToken = {},
        onToken = {}
    )

    /**
     * Needs the raw response body because the tool call sits in the response message, so both the
     * tool call and the content are parsed from that same payload. Thinking is always off and
     * temperature is 0.
     */
    fun completeToolCall(
        profile: ModelProfile,
        apiKey: String,
        messages: List<ChatMessage>,
        toolsJson: String,
        maxTokens: Int = 512
    ): OpenAiNativeToolResult {
        val payload = request(
            profile = profile,
            apiKey = apiKey,
            messages = messages,
            maxTokens = maxTokens,
            temperature = 0f,
            stream = false,
            enableThinking = false,
            reasoningEffort = "high",
            onThinkingToken = {},
            onToken = {},
            nativeToolsJson = toolsJson,
            returnRawResponse = true
        )
        return OpenAiNativeToolResult(
            toolCall = OpenAiResponseParser.messageToolCall(payload),
            content = OpenAiResponseParser.messageContent(payload)
        )
    }

    /**
     * Sends a tiny prompt capped at 8 tokens and returns the trimmed reply. HTTP or network
     * failures propagate as exceptions.
     */
    fun testConnection(profile: ModelProfile, apiKey: String): String {
        return completeChat(
            profile = profile,
            apiKey = apiKey,
            messages = listOf(ChatMessage(role = "user", content = "Reply with OK.")),
            maxTokens = 8
        ).trim().ifBlank { "" }
    }

    private fun request(
        profile: ModelProfile,
        apiKey: String,
        messages: List<ChatMessage>,
        maxTokens: Int,
        temperature: Float,
        stream: Boolean,
        enableThinking: Boolean,
        reasoningEffort: String,
        onThinkingToken: (String) -> Unit,
        onToken: (String) -> Unit,
        nativeToolsJson: String? = null,
        returnRawResponse: Boolean = false
    ): String {
        val url = URL(chatCompletionsUrl(profile))
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // The read timeout applies to each blocking read, not to the whole response.
        connection.connectTimeout = 20_000
        connection.readTimeout = 120_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", if (stream) "text/event-stream" else "application/json")
        applyAuthentication(connection, profile, apiKey)
        // The connection is published before the body is written, so cancel can abort it during
        // the upload or while waiting for a response.
        activeConnection.set(connection)

        return try {
            val body = OpenAiRequestBody.build(
                profile,
                messages,
                maxTokens,
                temperature,
                stream,
                enableThinking,
                reasoningEffort,
                nativeToolsJson
            )
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }

            val code = connection.responseCode
            if (code !in 200..299) {
                // errorStream can be null, which yields an empty string. Otherwise at most 1,500
                // characters are read.
                val errorText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(1_500) }.orEmpty()
                // The exception message is the status code joined to up to 300 characters of the
                // error.message field. It is just the code when that field is absent.
                throw IllegalStateException("$code${errorMessage(errorText)}")
            }
            if (stream) {
                readStream(connection, profile.reasoningFieldMode, onThinkingToken, onToken)
            } else {
                val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Raw mode returns the body unparsed and invokes no callbacks.
                if (returnRawResponse) {
                    response
                } else {
                    // The reasoning is delivered before the content, each as a single callback and
                    // only when non-empty.
                    val thinking = OpenAiResponseParser.messageReasoning(response, profile.reasoningFieldMode)
                    if (thinking.isNotEmpty()) {
                        onThinkingToken(thinking)
                    }
                    OpenAiResponseParser.messageContent(response).also { content ->
                        if (content.isNotEmpty()) {
                            onToken(content)
                        }
                    }
                }
            }
        } finally {
            // compareAndSet avoids clearing a newer request's connection. This connection is
            // disconnected either way.
            activeConnection.compareAndSet(connection, null)
            connection.disconnect()
        }
    }

    private fun readStream(
        connection: HttpURLConnection,
        reasoningFieldMode: ReasoningFieldMode,
        onThinkingToken: (String) -> Unit,
        onToken: (String) -> Unit
    ): String {
        // Only content deltas are accumulated here. Reasoning goes to its callback and is left out
        // of the result.
        val answer = StringBuilder()
        // Non-data lines are appended without separators, so a plain JSON body split over several
        // lines is put back together for the fallback below.
        val rawLines = StringBuilder()
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            while (true) {
                val line = reader.readLine() ?: break
                if (!line.startsWith("data:")) {
                    if (line.isNotBlank()) {
                        rawLines.append(line)
                    }
                    continue
                }
                val data = line.removePrefix("data:").trim()
                // The sentinel ends reading even if more lines follow.
                if (data == "[DONE]") {
                    break
                }
                val delta = OpenAiResponseParser.streamDelta(data, reasoningFieldMode)
                if (delta.reasoningContent.isNotEmpty()) {
                    onThinkingToken(delta.reasoningContent)
                }
                if (delta.content.isNotEmpty()) {
                    answer.append(delta.content)
                    onToken(delta.content)
                }
            }
        }
        // The server answered without SSE framing: parse the collected body as a plain completion.
        if (answer.isEmpty() && rawLines.isNotEmpty()) {
            // The fallback runs only when no content delta arrived, so it also runs after a stream
            // that carried only reasoning plus some non-data lines.
            val content = OpenAiResponseParser.messageContent(rawLines.toString())
            answer.append(content)
            if (content.isNotEmpty()) {
                onToken(content)
            }
        }
        return answer.toString()
    }

    private fun errorMessage(body: String): String {
        if (body.isBlank()) return ""
        // A body that is not JSON, or that has no error object, yields an empty message instead of
        // throwing.
        val message = runCatching {
            OpenAiResponseParser.stringValue(JSONObject(body).optJSONObject("error"), "message")
        }.getOrNull().orEmpty()
        return message.takeIf { it.isNotBlank() }?.let { it.take(300) }.orEmpty()
    }

    private fun applyAuthentication(
        connection: HttpURLConnection,
        profile: ModelProfile,
        apiKey: String
    ) {
        // A blank key sends no auth header whatever the mode is.
        if (apiKey.isBlank() || profile.authMode == ApiAuthMode.NONE) {
            return
        }
        when (profile.authMode) {
            ApiAuthMode.BEARER -> connection.setRequestProperty("Authorization", "Bearer $apiKey")
            ApiAuthMode.API_KEY_HEADER -> connection.setRequestProperty("api-key", apiKey)
            // The header name comes from the profile as it is.
            ApiAuthMode.CUSTOM_HEADER -> connection.setRequestProperty(profile.authHeaderName, apiKey)
            ApiAuthMode.NONE -> Unit
        }
    }

    internal fun chatCompletionsUrl(profile: ModelProfile): String {
        // Example: a base of "/v1/" with a blank endpoint becomes "/v1/chat/completions". A base
        // that already ends with the endpoint is returned unchanged, so the path is not doubled.
        val base = profile.baseUrl.trim().trimEnd('/')
        val endpoint = profile.endpointPath.trim().ifBlank { "/chat/completions" }
        return if (base.endsWith(endpoint)) {
            base
        } else {
            "$base/${endpoint.trimStart('/')}"
        }
    }
}
