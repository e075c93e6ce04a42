/*
 * One chat turn, a role plus its text, handed to native chat templating.
 */
package com.meldator.anan.model

data class ChatMessage(
    val role: String,
    val content: String
)
