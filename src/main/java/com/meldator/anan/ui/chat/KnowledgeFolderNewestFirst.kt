package com.meldator.anan.ui.chat

import com.meldator.anan.rag.KnowledgeFolder

private class KnowledgeFolderNewestFirst : Comparator<KnowledgeFolder> {
    /**
     * Arguments are swapped, so the later createdAt sorts first.
     */
    override fun compare(a: KnowledgeFolder, b: KnowledgeFolder): Int = compareValues(b.createdAt, a.createdAt)
}
