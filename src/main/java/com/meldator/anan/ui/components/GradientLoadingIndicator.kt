/*
 * Draws a spinning, pulsing arc as a loading indicator. Two infinite animations on one transition
 * drive it: one turns the start angle at a steady speed, and the other lengthens and shortens the
 * arc. Each frame the Canvas paints that arc with a sweep gradient of four muted colours. The arc
 * is inset so its rounded stroke stays inside the bounds.
 */
package com.meldator.anan.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun GradientLoadingIndicator(
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
    strokeWidth: Dp = 2.dp,
) {
    val infiniteTransition = rememberInfiniteTransition(label = "gradient-loader")
    // Linear easing with the default restart mode gives a constant-speed spin. Since 360 and 0 are
    // the same angle, the jump back shows no seam.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(920, easing = LinearEasing),
        ),
        label = "gradient-loader-rotation",
    )
    // Reverse mode stretches the arc from 54 to 286 degrees over 1050 ms and then shrinks it back.
    // Because this period differs from the rotation's, the two motions drift out of phase.
    val sweep by infiniteTransition.animateFloat(
        initialValue = 54f,
        targetValue = 286f,
        animationSpec = infiniteRepeatable(
            animation = tween(1050),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "gradient-loader-sweep",
    )

    val mutedPurple = Color(0xFFB9A5C8)
    val mutedPink = Color(0xFFD5ACBE)
    val mutedGreen = Color(0xFFB6CDBE)
    val mutedBlue = Color(0xFFAFC2D1)

    Canvas(modifier = modifier.size(size)) {
        val stroke = strokeWidth.toPx()
        // Half the stroke keeps the line within the canvas, plus half a dp of margin. For example,
        // a 2 dp stroke at density 2 is 4 px, giving an inset of 2 + 1 = 3 px.
        val inset = stroke / 2f + 0.5f.dp.toPx()
        // Stops are fractions of a turn around the centre. Purple covers the first 38 percent, and
        // the final stop returns to purple so the wrap at 1 is seamless. The gradient stays fixed
        // while the arc rotates, so the arc's colours shift as it turns.
        val brush = Brush.sweepGradient(
            colorStops = *arrayOf(
                0f to mutedPurple,
                0.38f to mutedPurple,
                0.66f to mutedPink,
                0.80f to mutedGreen,
                0.91f to mutedBlue,
                1f to mutedPurple,
            ),
            center = center,
        )
        // Subtracting 90 starts the arc at the top, because drawArc measures 0 degrees at three
        // o'clock. Setting useCenter to false draws only the curve, not a wedge.
        drawArc(
            brush = brush,
            startAngle = rotation - 90f,
            sweepAngle = sweep,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = Size(this.size.width - inset * 2f, this.size.height - inset * 2f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}
