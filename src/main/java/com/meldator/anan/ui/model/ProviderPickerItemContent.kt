/*
 * Supplies the per-index content for a lazy list of provider presets: the list calls invoke with a
 * position, which looks up that preset in items and draws a clickable card for it. It is paired
 * with ProviderPickerItemKey and ProviderPickerItemContentType, which index a list the same way,
 * so all three should be built from the same items list.
 */
package com.meldator.anan.ui.model

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.meldator.anan.model.ModelVendor

// Renders one provider card in the picker list; a tap reports the provider's vendor.
class ProviderPickerItemContent(
    private val items: List<ExternalModelProviderPreset>,
    private val onSelect: (ModelVendor) -> Unit
) {
    /**
     * The picker's item lambda passes its LazyItemScope receiver as the first parameter, so scope
     * is whatever item scope the lazy list hands the item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must lie within items, or the lookup throws
        // IndexOutOfBoundsException.
        items[index].let { item ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(item.vendor) },
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f))
            ) {
                Row(
                    modifier = Modifier.padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    ProviderBadge(item.vendor, item.name)
                    // weight(1f) gives the text column all the width left after the badge and
                    // chevron, so long descriptions wrap rather than pushing the chevron off the
                    // card.
                    Column(
                        modifier = Modifier
                            .padding(start = 14.dp)
                            .weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(item.name, fontWeight = FontWeight.SemiBold)
                        Text(
                            item.description,
                            modifier = Modifier.padding(top = 3.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Trailing chevron glyph, held at the card's end by the weighted column.
                    Text("›", style = MaterialTheme.typography.headlineSmall)
                }
            }
        }
    }
}
