/*
 * Enumerates seven fixed vendor constants, including a LOCAL and a CUSTOM entry.
 */
package com.meldator.anan.model

enum class ModelVendor {
    LOCAL,
    DEEPSEEK,
    GLM,
    KIMI,
    MINIMAX,
    MIMO,
    CUSTOM
}
