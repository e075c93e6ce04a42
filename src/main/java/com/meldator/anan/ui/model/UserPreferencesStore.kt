/*
 * Keeps the user's profile settings, usage totals, login days and per-profile connection health in
 * one private SharedPreferences file, and copies a chosen avatar into app storage. Creating a
 * store records today's date, so loginDays counts the distinct days on which a store was built.
 * load() reads every key back into a UserPreferences, falling back to defaults for values that are
 * out of range, unknown or point to missing files. Setters write one key each through apply(), and
 * recordChatUsage adds token estimates from estimateTokenCount to running totals.
 */
package com.meldator.anan.ui.model

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.IOException
import java.time.LocalDate
import kotlin.math.ceil
import kotlin.math.max

class UserPreferencesStore(private val context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    init {
        // The set returned by getStringSet must not be changed in place, so it is copied before
        // today is added.
        val loginDates = preferences.getStringSet(LOGIN_DATES, emptySet()).orEmpty().toMutableSet()
        // add returns false when today is already stored, so later stores on the same day skip the
        // write.
        if (loginDates.add(LocalDate.now().toString())) {
            preferences.edit().putStringSet(LOGIN_DATES, loginDates).apply()
        }
    }

    fun load(): UserPreferences = UserPreferences(
        nickname = preferences.getString(NICKNAME, "用户").orEmpty().ifBlank { "用户" },
        avatarPath = preferences.getString(AVATAR_PATH, null)?.takeIf { File(it).exists() },
        reasoningStrength = preferences.getInt(REASONING_STRENGTH, 1).coerceIn(0, 4),
        responseStyle = runCatching {
            // valueOf throws on an unknown or empty name, and runCatching turns that into
            // BALANCED.
            ResponseStyle.valueOf(preferences.getString(RESPONSE_STYLE, ResponseStyle.BALANCED.name).orEmpty())
        }.getOrDefault(ResponseStyle.BALANCED),
        estimatedTokens = preferences.getLong(ESTIMATED_TOKENS, 0),
        chatDurationMillis = preferences.getLong(CHAT_DURATION, 0),
        loginDays = preferences.getStringSet(LOGIN_DATES, emptySet()).orEmpty().size.coerceAtLeast(1)
    )

    fun setNickname(value: String) {
        // Input is trimmed and cut to 24 characters, and whitespace-only input stores the default
        // nickname.
        preferences.edit().putString(NICKNAME, value.trim().take(24).ifBlank { "用户" }).apply()
    }

    fun setReasoningStrength(value: Int) {
        preferences.edit().putInt(REASONING_STRENGTH, value.coerceIn(0, 4)).apply()
    }

    fun setResponseStyle(value: ResponseStyle) {
        preferences.edit().putString(RESPONSE_STYLE, value.name).apply()
    }

    @Throws(IOException::class)
    fun saveAvatar(uri: Uri): String {
        // Below API 28 the image is decoded at full size, and a null stream or failed decode
        // throws IllegalStateException.
        val bitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IllegalStateException("无法读取头像图片")
        } else {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                // Downscale so the longest side does not exceed the avatar limit.
                val longest = max(info.size.width, info.size.height)
                if (longest > AVATAR_MAX_PIXELS) {
                    // A 3000x2000 image gives scale 768/3000 = 0.256 and a 768x512 target.
                    val scale = AVATAR_MAX_PIXELS.toFloat() / longest
                    decoder.setTargetSize(
                        (info.size.width * scale).toInt().coerceAtLeast(1),
                        (info.size.height * scale).toInt().coerceAtLeast(1)
                    )
                }
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }
        val directory = File(context.filesDir, "profile").apply { mkdirs() }
        // The timestamp gives each save a new file name, so the stored path changes every time.
        val target = File(directory, "avatar-${System.currentTimeMillis()}.jpg")
        target.outputStream().use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) { "头像保存失败" }
        }
        // The old path is read before it is overwritten so its file can be removed afterwards.
        val previous = preferences.getString(AVATAR_PATH, null)
        preferences.edit().putString(AVATAR_PATH, target.absolutePath).apply()
        // Only a file inside the profile directory that is not the new target is deleted, so paths
        // elsewhere are never touched.
        previous?.let(::File)
            ?.takeIf { it.parentFile == directory && it != target }
            ?.delete()
        return target.absolutePath
    }

    /**
     * Each total is read and then written, and locking on the instance keeps two concurrent calls
     * from losing one of the additions.
     */
    @Synchronized
    fun recordChatUsage(input: String, output: String, durationMillis: Long) {
        val tokens = estimateTokenCount(input) + estimateTokenCount(output)
        preferences.edit()
            .putLong(ESTIMATED_TOKENS, preferences.getLong(ESTIMATED_TOKENS, 0) + tokens)
            .putLong(CHAT_DURATION, preferences.getLong(CHAT_DURATION, 0) + durationMillis.coerceAtLeast(0))
            .apply()
    }

    fun connectionHealth(profileId: String): ModelConnectionHealth =
        runCatching {
            // Keys are the prefix plus the profile id, and a missing or unknown value reads as
            // UNTESTED.
            ModelConnectionHealth.valueOf(
                preferences.getString(CONNECTION_PREFIX + profileId, ModelConnectionHealth.UNTESTED.name).orEmpty()
            )
        }.getOrElse { ModelConnectionHealth.UNTESTED }

    fun setConnectionHealth(profileId: String, health: ModelConnectionHealth) {
        preferences.edit().putString(CONNECTION_PREFIX + profileId, health.name).apply()
    }

    fun removeConnectionHealth(profileId: String) {
        // Once the key is removed, connectionHealth returns UNTESTED for this profile.
        preferences.edit().remove(CONNECTION_PREFIX + profileId).apply()
    }

    companion object {
        private const val PREFS = "user_preferences"
        private const val NICKNAME = "nickname"
        private const val AVATAR_PATH = "avatar_path"
        private const val REASONING_STRENGTH = "reasoning_strength"
        private const val RESPONSE_STYLE = "response_style"
        private const val ESTIMATED_TOKENS = "estimated_tokens"
        private const val CHAT_DURATION = "chat_duration"
        private const val LOGIN_DATES = "login_dates"
        private const val CONNECTION_PREFIX = "connection_"
        private const val AVATAR_MAX_PIXELS = 768
    }
}

// Rough estimate: one token per CJK character, one per four other non-whitespace characters.
fun estimateTokenCount(text: String): Long {
    var cjkOrSymbol = 0
    var latinOrNumber = 0
    // Iterating code points counts a surrogate pair as one character.
    text.codePoints().forEach { codePoint ->
        if (Character.isWhitespace(codePoint)) return@forEach
        // Digits and punctuation, including CJK punctuation, belong to other scripts and fall into
        // the four-per-token group.
        when (Character.UnicodeScript.of(codePoint)) {
            Character.UnicodeScript.HAN,
            Character.UnicodeScript.HIRAGANA,
            Character.UnicodeScript.KATAKANA,
            Character.UnicodeScript.HANGUL -> cjkOrSymbol++
            else -> latinOrNumber++
        }
    }
    // For "你好 world" there are 2 Han characters and 5 others, giving 2 + ceil(1.25) = 4.
    return cjkOrSymbol + ceil(latinOrNumber / 4.0).toLong()
}
