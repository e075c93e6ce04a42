/*
 * Builds the JSON request text for a chat completion call from a model profile, a message list and
 * sampling settings. It always writes model, stream, max_tokens, temperature and a role/content
 * array of messages. Two private checks, by vendor or by the base URL's host, decide whether a
 * thinking switch and a reasoning_effort field are added. tools and tool_choice are added only
 * when a non-blank tools JSON string is passed.
 */
package com.meldator.anan.model

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object OpenAiRequestBody {
    fun build(
        profile: ModelProfile,
        messages: List<ChatMessage>,
        maxTokens: Int,
        temperature: Float,
        stream: Boolean,
        enableThinking: Boolean,
        reasoningEffort: String = "high",
        toolsJson: String? = null
    ): String {
        val root = JSONObject()
            .put("model", profile.modelId)
            .put("stream", stream)
            .put("max_tokens", maxTokens)
            .put("temperature", temperature)
            .put("messages", JSONArray().also { array ->
                messages.forEach { message ->
                    array.put(JSONObject().put("role", message.role).put("content", message.content))
                }
            })

        // The thinking object is written even when thinking is off, so matched providers get an
        // explicit "disabled" rather than no field.
        if (supportsThinkingSwitch(profile)) {
            root.put("thinking", JSONObject().put("type", if (enableThinking) "enabled" else "disabled"))
            if (enableThinking && supportsReasoningEffort(profile)) {
                // Only "max" is passed through; any other value is sent as "high".
                root.put("reasoning_effort", reasoningEffort.takeIf { it == "max" } ?: "high")
            }
        }
        if (!toolsJson.isNullOrBlank()) {
            // The JSONArray constructor throws if toolsJson is not valid array JSON, and build
            // does not catch it.
            root.put("tools", JSONArray(toolsJson))
            root.put("tool_choice", "auto")
        }
        return root.toString()
    }

    private fun supportsThinkingSwitch(profile: ModelProfile): Boolean =
        profile.vendor == ModelVendor.DEEPSEEK ||
            profile.vendor == ModelVendor.GLM ||
            profile.vendor == ModelVendor.MIMO ||
            runCatching {
                // A null host compares false, and a malformed URL throws, which runCatching turns
                // into false.
                URI(profile.baseUrl).host.let {
                    it.equals("api.deepseek.com", true) || it.equals("open.bigmodel.cn", true)
                }
            }.getOrDefault(false)

    private fun supportsReasoningEffort(profile: ModelProfile): Boolean =
        profile.vendor == ModelVendor.DEEPSEEK ||
            runCatching { URI(profile.baseUrl).host.equals("api.deepseek.com", true) }.getOrDefault(false)
}
