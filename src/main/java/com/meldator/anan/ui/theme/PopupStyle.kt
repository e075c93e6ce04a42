package com.meldator.anan.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 弹窗圆角 */
val AnanPopupShape = RoundedCornerShape(24.dp)

/** 弹窗 card 底色：暗色用 surfaceVariant，亮色用白 */
@Composable
fun ananPopupContainerColor(): Color =
    if (isSystemInDarkTheme()) MaterialTheme.colorScheme.surfaceVariant else Color.White
