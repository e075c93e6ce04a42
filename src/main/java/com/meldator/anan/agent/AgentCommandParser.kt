/*
 * Turns a free-text command into a single AgentAction by trying a fixed chain of parsers and
 * returning the first non-null result. Each parser looks for trigger words with containsAny, pulls
 * out values such as durations, clock times, phone numbers, addresses or URLs with regexes, and
 * then builds its own action type. parseAlarm and parseCalendar share parseClockTime, which uses
 * toChineseNumberOrNull for hours written as Chinese numerals. The object keeps no mutable state,
 * and only the now argument affects the calendar date.
 */
package com.meldator.anan.agent

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object AgentCommandParser {
    private val phoneRegex = Regex("")
    private val emailRegex = Regex("")
    private val urlRegex = Regex("")

    /**
     * Input is trimmed first, and blank input returns null before any parser runs.
     */
    fun parse(input: String, now: LocalDateTime = LocalDateTime.now()): AgentAction? {
        val text = input.trim()
        if (text.isBlank()) return null

        // The order sets the priority between parsers, so a text that would satisfy several of
        // them goes to the earliest one, for example a timer before a web search.
        return parseTimer(text)
            ?: parseAlarm(text)
            ?: parseCalendar(text, now)
            ?: parseLocalFileSearch(text)
            ?: parseMap(text)
            ?: parseDial(text)
            ?: parseSms(text)
            ?: parseEmail(text)
            ?: parseSettings(text)
            ?: parseShare(text)
            ?: parseWeb(text)
    }

    private fun parseLocalFileSearch(text: String): AgentAction? {
        val lower = text.lowercase()
        val hasSearchIntent = containsAny(text, "", "", "", "", "", "找找", "", "")
        val hasFileWord = containsAny(text, "", "", "", "", "", "", "", "", "", "", "", "", "", "")
        val typePattern = Regex("""(?i)(?<![a-z0-9])(?:pptx?|powerpoint|pdf|docx?|word|xlsx?|excel|txt|markdown|md|jpg|jpeg|png|mp3|mp4|zip|rar|7z|apk)(?![a-z0-9])""")
        // The search needs a search-intent word plus either a file word or a file-type token. The
        // lookarounds stop a token such as md from matching inside a longer alphanumeric word.
        if (!hasSearchIntent || (!hasFileWord && !typePattern.containsMatchIn(lower))) return null
        // A second word check can still veto the file search after the intent test has passed.
        if (containsAny(text, "", "", "", "", "")) return null

        // Drop any follow-up instruction, then strip filler words to leave the search keywords
        var query = lower.replace(Regex("""(然后|接着|随后|完成后|找到后|再把|再将|后(?:再)?(?:打开|查看|分享|发送|转发)).*$"""), " ")
        listOf(
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "找找", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        ).forEach {
            query = query.replace(it, " ")
        }
        query = query.replace("""(?i)powerpoint|演示文稿|幻灯片""".toRegex(), "")
        // Word is rewritten to doc so that a file-type term stays in the query, while the
        // PowerPoint and Excel aliases are removed entirely.
        query = query.replace("""(?i)word""".toRegex(), " doc ")
        query = query.replace("""(?i)excel|电子表格|表格""".toRegex(), "")
        query = query.replace("".toRegex(), " ")
        query = query.replace("".toRegex(), " ").trim()
        // An empty query returns null so the chain goes on to the next parser. A non-empty query
        // is capped at 200 characters.
        return query.ifBlank { null }?.take(200)?.let { SearchLocalFilesAction(it) }
    }

    private fun parseTimer(text: String): AgentAction? {
        if (!containsAny(text, "", "", "", "", "")) return null
        val hours = Regex("").find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val minutes = Regex("").find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val seconds = Regex("").find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        // For example, 1 hour and 30 minutes gives 3600 + 1800 = 5400 seconds.
        val total = hours * 3600 + minutes * 60 + seconds
        // A zero total returns null, which leaves the text for the later parsers.
        if (total <= 0) return null
        val label = text.substringAfter("", "").ifBlank { text.substringAfter("", "") }.trim(*charArrayOf()).ifBlank { "" }
        // Durations longer than a day are clamped to 86400 seconds.
        return SetTimerAction(total.coerceAtMost(24 * 3600), label)
    }

    private fun parseAlarm(text: String): AgentAction? {
        if (!containsAny(text, "", "", "", "别让我睡过头")) return null
        // Without a parseable time the text is not an alarm, and the chain goes on to
        // parseCalendar.
        val time = parseClockTime(text) ?: return null
        val label = if (containsAny(text, "", "", "")) "" else text.substringAfter("", "").trim(*charArrayOf()).ifBlank { "" }
        return SetAlarmAction(time.hour, time.minute, label)
    }

    private fun parseCalendar(text: String, now: LocalDateTime): AgentAction? {
        if (!containsAny(text, "", "", "", "", "", "")) return null
        val time = parseClockTime(text) ?: return null
        val today = now.toLocalDate()
        // Without an explicit day, a time already past today moves to tomorrow
        val date: LocalDate = when {
            text.contains("") -> today.plusDays(2)
            text.contains("") || text.contains("") -> today.plusDays(1)
            LocalDateTime.of(today, time).isBefore(now) -> today.plusDays(1)
            else -> today
        }
        val start = LocalDateTime.of(date, time)
        val title = text
            .replace(Regex("""帮我|请|创建|添加|安排|一个|一下"""), " ")
            .replace(Regex("""今天|明天|明日|后天|早上|上午|中午|下午|傍晚|晚上"""), " ")
            .replace(Regex(""), " ")
            .replace(Regex("""日历|日程|事件"""), " ")
            .replace(Regex(""), " ")
            .trim()
            .ifBlank { "" }
        // The event always lasts one hour. Both ends are converted to epoch milliseconds in the
        // device's default time zone.
        return CalendarEventAction(
            eventTitle = title,
            startMillis = start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            endMillis = start.plusHours(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        )
    }

    private fun parseMap(text: String): AgentAction? {
        // The nearby-search pattern is tried before the navigation pattern, so a nearby phrase
        // becomes a keyword search rather than a route.
        Regex("""(?:找|搜索|查找|看看)(?:我)?附近(?:的|有什么)?\s*(.+)""").find(text)?.let { match ->
            val keyword = cleanDestination(match.groupValues[1])
            if (keyword.isNotBlank()) return AmapSearchAction(keyword)
        }
        Regex("").find(text)?.let { match ->
            val destination = cleanDestination(match.groupValues[1])
            if (destination.isNotBlank()) return AmapNavigationAction(destination)
        }
        return null
    }

    private fun parseDial(text: String): AgentAction? {
        if (!containsAny(text, "", "", "")) return null
        // Spaces are removed from the matched number. If no number matches, the result is null and
        // no dial action is created.
        val number = phoneRegex.find(text)?.value?.replace(" ", "") ?: return null
        return DialAction(number)
    }

    private fun parseSms(text: String): AgentAction? {
        if (!containsAny(text, "", "", "", "")) return null
        // The number may be null, and the action is still built so the user can fill in the
        // recipient.
        val number = phoneRegex.find(text)?.value?.replace(" ", "")
        val body = text.substringAfter("", "").ifBlank { text.substringAfter("", "").ifBlank { text.substringAfter("", "").ifBlank { text.substringAfter("", "") } } }.trim(*charArrayOf())
        return ComposeSmsAction(number, body)
    }

    private fun parseEmail(text: String): AgentAction? {
        if (!containsAny(text, "", "", "", "", "email")) return null
        // The address and the subject are optional. Missing values give null and an empty string.
        val address = emailRegex.find(text)?.value
        val subject = Regex("").find(text)?.groupValues?.get(1).orEmpty().trim()
        val body = text.substringAfter("", "").ifBlank { text.substringAfter("", "").ifBlank { text.substringAfter("", "") } }.trim(*charArrayOf())
        return ComposeEmailAction(address, subject, body)
    }

    private fun parseSettings(text: String): AgentAction? {
        if (!containsAny(text, "", "", "")) return null
        // The first matching branch wins, so when several setting keywords appear, the order of
        // the branches decides the destination.
        return when {
            containsAny(text, "", "wifi", "", "") -> OpenSettingsAction(SettingsDestination.WIFI, "")
            text.contains("") -> OpenSettingsAction(SettingsDestination.BLUETOOTH, "")
            containsAny(text, "", "") -> OpenSettingsAction(SettingsDestination.LOCATION, "")
            text.contains("") -> OpenSettingsAction(SettingsDestination.NOTIFICATIONS, "")
            containsAny(text, "", "Anan") -> OpenSettingsAction(SettingsDestination.APP_DETAILS, "")
            containsAny(text, "", "") -> OpenSettingsAction(SettingsDestination.MAIN, "")
            else -> null
        }
    }

    private fun parseShare(text: String): AgentAction? {
        // The pattern is anchored at the start, so only commands that begin with an optional
        // polite word followed by share or forward match. Separators after the verb are skipped.
        val match = Regex("""^(?:帮我|请)?(?:分享|转发)(?:文字|内容)?[，：:\s]*(.+)$""").find(text) ?: return null
        val content = match.groupValues[1].trim()
        return if (content.isBlank()) null else ShareTextAction(content)
    }

    private fun parseWeb(text: String): AgentAction? {
        urlRegex.find(text)?.groupValues?.get(1)?.trimEnd(*charArrayOf())?.let {
            val normalized = if (it.startsWith("", ignoreCase = true)) "https://$it" else it
            return OpenUrlAction(normalized)
        }
        // When no URL is found, a search phrase is the fallback, and a blank phrase gives null.
        val query = Regex("").find(text)?.groupValues?.get(1)?.trim(*charArrayOf()) ?: return null
        return if (query.isBlank()) null else WebSearchAction(query)
    }

    private fun parseClockTime(text: String): LocalTime? {
        val colon = Regex("").find(text)
        var hour: Int
        var minute: Int
        // The colon form such as 7:45 is tried first, and the numeral form is the fallback.
        if (colon != null) {
            hour = colon.groupValues[1].toInt()
            minute = colon.groupValues[2].toInt()
        } else {
            val cn = Regex("").find(text) ?: return null
            hour = toChineseNumberOrNull(cn.groupValues[1]) ?: return null
            // A half marker gives 30 minutes. Otherwise the digits in the second group are used,
            // and 0 is used when there are none.
            minute = if (cn.groupValues[2].contains("")) 30 else cn.groupValues[2].filter { it.isDigit() }.toIntOrNull() ?: 0
        }
        // Afternoon/evening words shift 1..11 to 24-hour form
        if (containsAny(text, "", "", "", "", "") && hour in 1..11) hour += 12
        // Hour 24 maps to midnight. Other invalid values, such as hour 25 or minute 75, make
        // LocalTime.of throw, and runCatching turns that into null.
        if (hour == 24) hour = 0
        return runCatching { LocalTime.of(hour, minute) }.getOrNull()
    }

    private fun toChineseNumberOrNull(text: String): Int? {
        // Arabic digits are parsed directly.
        text.toIntOrNull()?.let { return it }
        val map = mapOf('零' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4, '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9)
        return when {
            text == "" -> 10
            text.contains('十') -> {
                val left = text.split(*charArrayOf())
                // Each side of the ten character contributes only its first character. A missing
                // tens digit counts as 1, so a bare ten plus a digit stays in the teens, and a
                // missing ones digit counts as 0.
                val tens = left[0].firstOrNull()?.let { map[it] } ?: 1
                val ones = left.getOrNull(1)?.firstOrNull()?.let { map[it] } ?: 0
                tens * 10 + ones
            }
            else -> text.firstOrNull()?.let { map[it] }
        }
    }

    /**
     * Trailing route phrases are cut off so that only the place name is left.
     */
    private fun cleanDestination(text: String): String {
        return text
            .replace(Regex("""(?:怎么走|的路线|并开始导航|开始导航)$"""), "")
            .trim(*charArrayOf())
    }

    /**
     * The match is a case-insensitive substring test that succeeds as soon as any one value is
     * found.
     */
    private fun containsAny(text: String, vararg values: String): Boolean = values.any { text.contains(it, ignoreCase = true) }
}
