package com.meldator.anan.ui.model

import com.meldator.anan.model.ApiAuthMode
import com.meldator.anan.model.ModelVendor
import com.meldator.anan.model.ReasoningFieldMode

/**
 * Connection defaults for one provider in the model setup screen; the editor starts a new profile
 * from these values.
 */
data class ExternalModelProviderPreset(
    val id: String,
    val vendor: ModelVendor,
    val name: String,
    val displayName: String = name,
    val description: String,
    val models: List<String>,
    val baseUrl: String,
    val endpointPath: String = "/chat/completions",
    val authMode: ApiAuthMode = ApiAuthMode.BEARER,
    val reasoningFieldMode: ReasoningFieldMode = ReasoningFieldMode.AUTO
)
