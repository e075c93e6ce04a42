package com.meldator.anan.ui.model

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.meldator.anan.R
import com.meldator.anan.model.ModelVendor

// Draws the vendor's icon or, when there is none, a circular card with the
// first letter of the name.
@Composable
private fun ProviderBadge(
    vendor: ModelVendor,
    name: String
) {
    // The when has no else branch, so a new ModelVendor value will not compile until it is given
    // an icon here or mapped to null.
    val iconRes = when (vendor) {
        ModelVendor.DEEPSEEK -> R.drawable.deepseek
        ModelVendor.GLM -> R.drawable.glm
        ModelVendor.KIMI -> R.drawable.kimi
        ModelVendor.MINIMAX -> R.drawable.minimax
        ModelVendor.MIMO -> R.drawable.xiaomi
        ModelVendor.CUSTOM,
        ModelVendor.LOCAL -> null
    }
    // CUSTOM and LOCAL always take the letter badge.
    if (iconRes != null) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = "$name 图标",
            modifier = Modifier.size(52.dp),
            contentScale = ContentScale.Fit
        )
    } else {
        Card(
            shape = CircleShape,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        ) {
            // An empty name gives empty text, leaving only the padded circle. The card has no
            // fixed size, so it follows the text plus padding rather than the 52dp icon size.
            Text(
                text = name.take(1),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
