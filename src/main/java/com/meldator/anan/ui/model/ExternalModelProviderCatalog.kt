/*
 * Lists the OpenAI-compatible provider presets that the model setup screen offers, and looks one
 * up by vendor. presets is built once, in picker order, and forVendor scans it for the first entry
 * whose vendor matches. The custom entry comes last with no models and an empty base URL, so the
 * user must supply both.
 */
package com.meldator.anan.ui.model

import com.meldator.anan.model.ModelVendor
import com.meldator.anan.model.ReasoningFieldMode

/**
 * String ids that are copied into ExternalModelProviderPreset.id, so code can compare a preset's
 * id against these constants instead of repeating literals.
 */
const val EXTERNAL_PRESET_DEEPSEEK = "deepseek"
const val EXTERNAL_PRESET_GLM = "glm"
const val EXTERNAL_PRESET_KIMI = "kimi"
const val EXTERNAL_PRESET_MINIMAX = "minimax"
const val EXTERNAL_PRESET_MIMO = "mimo"
const val EXTERNAL_PRESET_CODEX = "codex"
const val EXTERNAL_PRESET_CUSTOM = "custom"

/** One preset per vendor the provider picker offers, in picker order; each holds the provider's public API. */
object ExternalModelProviderCatalog {
    /**
     * An entry that leaves out endpointPath, authMode or reasoningFieldMode gets the preset class
     * defaults: /chat/completions, bearer auth and AUTO. Only the first two entries set
     * REASONING_CONTENT.
     */
    val presets: List<ExternalModelProviderPreset> = listOf(
        ExternalModelProviderPreset(
            id = EXTERNAL_PRESET_DEEPSEEK,
            vendor = ModelVendor.DEEPSEEK,
            name = "DeepSeek",
            description = "DeepSeek 开放平台，支持深度思考",
            models = listOf("deepseek-chat", "deepseek-reasoner"),
            baseUrl = "https://api.deepseek.com",
            reasoningFieldMode = ReasoningFieldMode.REASONING_CONTENT
        ),
        ExternalModelProviderPreset(
            id = EXTERNAL_PRESET_GLM,
            vendor = ModelVendor.GLM,
            name = "智谱 GLM",
            description = "智谱 AI 开放平台（BigModel）",
            models = listOf("glm-4.6", "glm-4.5", "glm-4.5-air", "glm-4.5-flash"),
            baseUrl = "https://open.bigmodel.cn/api/paas/v4",
            reasoningFieldMode = ReasoningFieldMode.REASONING_CONTENT
        ),
        ExternalModelProviderPreset(
            id = EXTERNAL_PRESET_KIMI,
            vendor = ModelVendor.KIMI,
            name = "Kimi",
            description = "月之暗面 Moonshot AI 开放平台",
            models = listOf("kimi-k2-0905-preview", "kimi-k2-turbo-preview", "kimi-latest"),
            baseUrl = "https://api.moonshot.cn/v1"
        ),
        ExternalModelProviderPreset(
            id = EXTERNAL_PRESET_MINIMAX,
            vendor = ModelVendor.MINIMAX,
            name = "MiniMax",
            description = "MiniMax 开放平台",
            models = listOf("MiniMax-M2"),
            baseUrl = "https://api.minimaxi.com/v1"
        ),
        ExternalModelProviderPreset(
            id = EXTERNAL_PRESET_MIMO,
            vendor = ModelVendor.MIMO,
            name = "小米 MiMo",
            description = "小米 MiMo 开放平台",
            models = listOf("mimo-v2-flash"),
            baseUrl = "https://api.xiaomimimo.com/v1"
        ),
        ExternalModelProviderPreset(
            id = EXTERNAL_PRESET_CUSTOM,
            vendor = ModelVendor.CUSTOM,
            name = "自定义",
            description = "任意兼容 OpenAI Chat Completions 的服务",
            models = emptyList(),
            baseUrl = ""
        )
    )

    /**
     * first throws NoSuchElementException when no preset carries the vendor, so callers must pass
     * a vendor that has an entry here.
     */
    fun forVendor(vendor: ModelVendor): ExternalModelProviderPreset = presets.first { it.vendor == vendor }
}
