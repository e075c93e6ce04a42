/*
 * Draws a circular brand avatar. A square box of the given size can get a tinted shadow. It is
 * then clipped to a circle, filled with a three-colour diagonal gradient and ringed with a
 * translucent white border. The lun drawable is cropped to fill the circle.
 */
package com.meldator.anan.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meldator.anan.R

/**
 * Size sets both width and height, so the mark is always square before clipping. The elevated flag
 * only toggles the shadow and changes nothing else in the chain.
 */
@Composable
fun BrandMark(
    size: Dp,
    modifier: Modifier = Modifier,
    elevated: Boolean = true,
) {
    Box(
        modifier = modifier
            .size(size)
            .then(
                if (elevated) {
                    // The shadow comes before the clip in the chain, so the later clip does not
                    // cut it off and it spreads around the circle's outline.
                    Modifier.shadow(
                        elevation = 12.dp,
                        shape = CircleShape,
                        ambientColor = Color(0x66B37BE8),
                        spotColor = Color(0x55F184BE),
                    )
                } else {
                    // A plain Modifier adds nothing to the chain, so the mark stays flat with no
                    // shadow layer.
                    Modifier
                }
            )
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFE8F7E7),
                        Color(0xFFC7A1EB),
                        Color(0xFFF49BCB),
                    )
                )
            )
            .border(1.dp, Color.White.copy(alpha = 0.72f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Crop scaling fills the whole box and trims any overflow, so the gradient behind shows
        // only through transparent parts of the drawable.
        Image(
            painter = painterResource(R.drawable.lun),
            contentDescription = "Anan",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
