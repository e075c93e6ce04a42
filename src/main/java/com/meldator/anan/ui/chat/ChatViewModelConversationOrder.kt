package com.meldator.anan.ui.chat

/**
 * Newest first by updatedAt. Equal timestamps compare equal, so a stable sort keeps their input
 * order.
 */
private val conversationsByUpdatedAtDescending = compareByDescending<StoredConversation>(StoredConversation::updatedAt)
