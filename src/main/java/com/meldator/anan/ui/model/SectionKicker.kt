/*
 * Draws a short semi-bold label at labelMedium size in the theme's primary colour, placed above a
 * section heading.
 */
package com.meldator.anan.ui.model

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Small accent label above a section title. */
@Composable
fun SectionKicker(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold
    )
}
