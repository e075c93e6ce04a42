/*
 * Holds a conversation's id, title and last update time.
 */
package com.meldator.anan.ui.chat

data class ConversationSummary(val id: String, val title: String, val updatedAt: Long)
