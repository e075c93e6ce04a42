package com.meldator.anan.model

/**
 * DISABLED means plain chat; the other values select an agent mode.
 */
enum class AgentCompatibilityMode {
    ANAN_JSON,
    OPENAI_TOOLS,
    /** Chat only — no agent */
    DISABLED
}
