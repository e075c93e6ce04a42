package com.meldator.anan.ui.chat

/**
 * Chat capability modes.
 */
enum class ChatMode {
    /**
     * Declaration order sets each mode's ordinal and its position in entries.
     */
    QUICK,

    DEEP_THINK,

    RAG,

    AGENT
}
