/*
 * Holds a snapshot of the user's profile settings and usage totals, with defaults for a new user.
 */
package com.meldator.anan.ui.model

data class UserPreferences(
    val nickname: String = "用户",
    val avatarPath: String? = null,
    val reasoningStrength: Int = 1,
    val responseStyle: ResponseStyle = ResponseStyle.BALANCED,
    val estimatedTokens: Long = 0,
    val chatDurationMillis: Long = 0,
    val loginDays: Int = 1
)
