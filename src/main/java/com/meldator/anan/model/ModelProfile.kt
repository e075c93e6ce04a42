/*
 * Describes one chat model configuration as an immutable data class, either the built-in local
 * model or an OpenAI-compatible remote endpoint. The companion object supplies a fixed local
 * profile and a factory that cleans up user-entered values for remote profiles.
 */
package com.meldator.anan.model

import java.util.UUID

/**
 * The token limits default to null, meaning no value is set, and the other defaults give bearer
 * auth on the "/chat/completions" path.
 */
data class ModelProfile(
    val id: String,
    val displayName: String,
    val providerKind: ModelProviderKind,
    val baseUrl: String = "",
    val modelId: String = "",
    val supportsTools: Boolean = true,
    val vendor: ModelVendor = ModelVendor.CUSTOM,
    val endpointPath: String = "/chat/completions",
    val authMode: ApiAuthMode = ApiAuthMode.BEARER,
    val authHeaderName: String = "Authorization",
    val reasoningFieldMode: ReasoningFieldMode = ReasoningFieldMode.AUTO,
    val streamingMode: StreamingMode = StreamingMode.AUTO,
    val enabled: Boolean = true,
    val contextWindowTokens: Int? = null,
    val reserveOutputTokens: Int? = null,
    val agentMode: AgentCompatibilityMode = AgentCompatibilityMode.ANAN_JSON
) {
    /**
     * Depends only on providerKind, not on vendor.
     */
    val isLocal: Boolean get() = providerKind == ModelProviderKind.LOCAL

    companion object {
        const val LOCAL_ID = "local-minicpm5-1b"

        /**
         * Left with an empty baseUrl and the constructor defaults for auth and endpoint.
         */
        val LOCAL = ModelProfile(
            id = LOCAL_ID,
            displayName = "本地 · MiniCPM5-1B",
            providerKind = ModelProviderKind.LOCAL,
            modelId = "MiniCPM5-1B",
            vendor = ModelVendor.LOCAL
        )

        fun external(
            displayName: String,
            baseUrl: String,
            modelId: String,
            supportsTools: Boolean = true,
            id: String = UUID.randomUUID().toString(),
            vendor: ModelVendor = ModelVendor.CUSTOM,
            endpointPath: String = "/chat/completions",
            authMode: ApiAuthMode = ApiAuthMode.BEARER,
            authHeaderName: String = "Authorization",
            reasoningFieldMode: ReasoningFieldMode = ReasoningFieldMode.AUTO,
            streamingMode: StreamingMode = StreamingMode.AUTO,
            agentMode: AgentCompatibilityMode = AgentCompatibilityMode.ANAN_JSON
        ) = ModelProfile(
            id = id,
            displayName = displayName.trim(),
            providerKind = ModelProviderKind.OPENAI_COMPATIBLE,
            baseUrl = baseUrl.trim().trimEnd('/'),
            modelId = modelId.trim(),
            supportsTools = supportsTools,
            vendor = vendor,
            endpointPath = endpointPath.trim().ifBlank { "/chat/completions" },
            authMode = authMode,
            authHeaderName = authHeaderName.trim().ifBlank { "Authorization" },
            reasoningFieldMode = reasoningFieldMode,
            streamingMode = streamingMode,
            agentMode = agentMode
        )
    }
}
