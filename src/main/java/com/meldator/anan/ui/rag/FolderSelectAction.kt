/*
 * Click handler that, when invoked, marks its folder as selected by writing the folder's id into
 * shared state.
 */
package com.meldator.anan.ui.rag

import androidx.compose.runtime.MutableState
import com.meldator.anan.rag.KnowledgeFolder

internal class FolderSelectAction(
    private val folder: KnowledgeFolder,
    private val selectedFolderId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedFolderId.value = folder.id
    }
}
