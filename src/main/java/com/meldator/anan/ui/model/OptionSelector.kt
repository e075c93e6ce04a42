/*
 * Renders a captioned radio group that works for any option type. Each option becomes a full-width
 * row that can be tapped as a whole, and a tap reports that option through onSelect. The caller
 * owns selected and must pass the new value back for the mark to move.
 */
package com.meldator.anan.ui.model

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/** A labelled single choice among options, one radio row per option; optionLabel names each. */
@Composable
fun <T> OptionSelector(
    label: String,
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    optionLabel: @Composable (T) -> String
) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        // Rows are matched to selected with equals, so if the list holds equal options, every copy
        // shows as selected. An empty list shows only the caption.
        options.forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = option == selected, role = Role.RadioButton, onClick = { onSelect(option) }),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onClick is null so that only the row's selectable modifier handles taps. The
                // button then has no separate click target and joins the row's single radio
                // semantics.
                RadioButton(selected = option == selected, onClick = null)
                Text(optionLabel(option), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
