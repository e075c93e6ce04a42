/*
 * Draws one knowledge-folder row: a tinted folder icon, the folder's name over its document count,
 * and a delete button at the end. The delete button removes nothing itself. It stores this folder
 * in the shared folderPendingDelete state and leaves the actual removal to whatever code observes
 * that state. Content extends ColumnScope, so it can only be called from inside a Column's
 * content.
 */
package com.meldator.anan.ui.rag

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldator.anan.rag.KnowledgeFolder
import com.meldator.anan.ui.theme.ExtendedColors

internal class FolderCardContent(
    private val extColors: ExtendedColors,
    private val folder: KnowledgeFolder,
    private val count: Int,
    private val folderPendingDelete: MutableState<KnowledgeFolder?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 14.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description marks the icon as decorative, and the tint is the theme's
            // gradientStart colour at 70% opacity.
            Icon(
                Icons.Default.Folder,
                null,
                Modifier.size(30.dp),
                tint = extColors.gradientStart.copy(alpha = 0.7f),
            )
            // weight(1f) gives the text column all leftover width, which keeps the delete button
            // pinned to the row's right edge.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(folder.name, style = MaterialTheme.typography.titleMedium)
                // The count comes from the caller as given and is not worked out from the folder.
                Text(
                    "$count 个文档",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Tapping twice just writes the same folder again.
            IconButton({ folderPendingDelete.value = folder }) {
                Icon(
                    Icons.Default.Delete,
                    "删除文件夹",
                    Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.error.copy(alpha = 0.6f),
                )
            }
        }
    }
}
