/*
 * Holds one saved chat with its timestamps, chosen model profile and ordered list of messages.
 */
package com.meldator.anan.ui.chat

data class StoredConversation(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val modelProfileId: String = "local-minicpm5-1b",
    val messages: List<UiMessage>
)
