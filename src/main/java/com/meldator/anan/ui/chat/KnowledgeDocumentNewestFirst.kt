package com.meldator.anan.ui.chat

import com.meldator.anan.rag.KnowledgeDocument

private class KnowledgeDocumentNewestFirst : Comparator<KnowledgeDocument> {
    /**
     * Arguments are swapped, so the later createdAt sorts first.
     */
    override fun compare(a: KnowledgeDocument, b: KnowledgeDocument): Int = compareValues(b.createdAt, a.createdAt)
}
