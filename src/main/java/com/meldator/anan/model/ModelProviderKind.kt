package com.meldator.anan.model

/** Where a ModelProfile's replies come from: the bundled engine or an OpenAI-compatible API. */
enum class ModelProviderKind {
    LOCAL,
    OPENAI_COMPATIBLE
}
