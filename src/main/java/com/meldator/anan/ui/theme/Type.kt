package com.meldator.anan.ui.theme

import androidx.compose.material3.Typography

/** Type scale handed to MaterialTheme by AnanTheme: the Material 3 defaults. */
val Typography = Typography()
