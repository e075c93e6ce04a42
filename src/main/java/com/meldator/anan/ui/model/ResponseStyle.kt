/*
 * Three response styles declared from STRICT to FREE, with ordinals zero to two.
 */
package com.meldator.anan.ui.model

enum class ResponseStyle {
    STRICT,
    BALANCED,
    FREE
}
