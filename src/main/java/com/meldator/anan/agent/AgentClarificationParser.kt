/*
 * Decides whether a spoken or typed command lacks details and, if so, returns a Chinese follow-up
 * question; otherwise it returns null. resolvedCommand later merges answers appended after "用户补充："
 * markers into one SMS or email command. Both methods share the regexes that detect phone numbers,
 * email addresses, clock times, durations and file types. In clarificationFor the first matching
 * intent branch wins, so text that mentions both SMS and email is handled as SMS.
 */
package com.meldator.anan.agent

object AgentClarificationParser {
    /**
     * Matches an 11-digit mobile number starting with 1, or a 3–4 digit area code plus 7–8 digits,
     * with an optional +86 prefix; the lookarounds stop a match inside a longer run of digits.
     */
    private val phone = Regex("""(?<!\d)(?:\+?86[- ]?)?(1\d{10}|\d{3,4}[- ]?\d{7,8})(?!\d)""")
    private val email = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
    /**
     * Accepts "7:30" with an ASCII or full-width colon, or an hour in digits or Chinese numerals
     * followed by 点, with optional 半 or minutes.
     */
    private val clock = Regex("""(?<!\d)(?:\d{1,2}\s*[:：]\s*\d{1,2}|(?:\d{1,2}|[一二两三四五六七八九十]{1,3})\s*点(?:半|\d{1,2}\s*分?)?)(?!\d)""")
    private val duration = Regex("""\d+\s*(?:小时|分钟|分|秒)""")
    /**
     * Case-insensitive, so it is applied to the lowercased text and also serves to strip file-type
     * words.
     */
    private val fileType = Regex("""(?i)(pptx?|powerpoint|pdf|docx?|word|xlsx?|excel|txt|markdown|md|jpg|jpeg|png|mp3|mp4|zip|rar|7z|apk|文件|文档|资料|表格|图片|照片|视频|音频)""")

    fun clarificationFor(input: String): String? {
        val text = input.trim()
        if (text.isBlank()) return null
        val lower = text.lowercase()
        // Only the text after the last "用户补充：" marker counts as the newest answer; it is empty
        // when no marker exists.
        val latestSupplement = text.substringAfterLast("用户补充：", "").trim()
        return when {
            containsAny(text, "短信", "发消息", "发个信息") -> {
                val hasRecipient = phone.containsMatchIn(text)
                // A supplement without a phone number is taken as the body, so an answer that
                // gives only the number does not count as content.
                val hasBody = containsAny(text, "内容是", "内容为", "告诉他", "告诉她", "说") ||
                    (latestSupplement.isNotBlank() && !phone.containsMatchIn(latestSupplement))
                when {
                    !hasRecipient && !hasBody -> "你想把短信发给哪个号码，内容是什么？"
                    !hasRecipient -> "收件人的手机号码是多少？"
                    !hasBody -> "短信内容是什么？"
                    else -> null
                }
            }
            containsAny(text, "邮件", "email", "e-mail") -> {
                val hasAddress = email.containsMatchIn(text)
                val hasBody = containsAny(text, "内容是", "内容为", "正文", "告诉") ||
                    (latestSupplement.isNotBlank() && !email.containsMatchIn(latestSupplement))
                when {
                    !hasAddress && !hasBody -> "请告诉我收件邮箱和邮件内容。"
                    !hasAddress -> "收件邮箱是什么？"
                    !hasBody -> "邮件正文需要写什么？"
                    else -> null
                }
            }
            // A call needs a number in the text itself; a contact name alone still triggers the
            // question.
            containsAny(text, "打电话", "拨打", "拨号", "联系一下") && !phone.containsMatchIn(text) ->
                "请提供要拨打的电话号码。目前我还不能直接读取联系人姓名。"
            containsAny(text, "闹钟", "叫醒我", "别让我睡过头") && !clock.containsMatchIn(text) ->
                "闹钟要设置在几点？也可以顺便告诉我标签。"
            containsAny(text, "倒计时", "计时器", "之后提醒我", "后提醒我") && !duration.containsMatchIn(text) ->
                "需要倒计时多长时间？还要提醒你做什么？"
            containsAny(text, "日程", "日历", "安排一下", "创建事件", "添加事件") && !clock.containsMatchIn(text) ->
                "这个日程安排在什么日期和时间，标题是什么？"
            // Asks only when nothing is left after removing trigger and filler words, e.g. "帮我导航"
            // becomes empty.
            containsAny(text, "导航", "怎么去", "带我去", "路线") &&
                removeCommonWords(text, "导航", "怎么去", "带我去", "路线", "帮我", "请", "一下").isBlank() ->
                "你想导航到哪里？"
            // A file search with a usable keyword falls through to the remaining checks
            (containsAny(text, "找文件", "找一下文件", "搜索文件", "本机文件", "手机文件") ||
                (containsAny(text, "找一下", "找找", "搜索", "查找") && fileType.containsMatchIn(lower))) &&
                fileType.replace(
                    removeCommonWords(text, "帮我", "请", "找一下", "找找", "搜索", "查找", "本机", "本地", "手机里", "手机上", "关于", "相关的", "一个", "文件", "文档", "资料", "在哪里", "在哪")
                , "").trim().isBlank() ->
                "你记得文件名、主题或文件类型吗？例如“年终总结 PPT”。"
            // Longer words must be removed before their prefixes: with "帮我" first, "帮我搜" would
            // leave "搜" and skip the question.
            containsAny(text, "网页搜索", "网上搜索", "百度一下", "帮我搜") &&
                removeCommonWords(text, "网页搜索", "网上搜索", "百度一下", "帮我搜", "帮我", "请", "一下").isBlank() ->
                "你想在网页上搜索什么内容？"
            // "分享一下" alone is 4 characters and asks; longer text is assumed to carry the content.
            containsAny(text, "分享一下", "转发一下") && text.length <= 8 ->
                "你想分享哪段文字？"
            containsAny(text, "帮我处理一下", "帮我弄一下", "操作一下", "帮我搞一下", "执行一下") ->
                "你希望我具体做什么？例如设置提醒、查找文件、导航、发消息或打开设置。"
            else -> null
        }
    }

    /**
     * Returns the input unchanged unless both a recipient and a body are found.
     */
    fun resolvedCommand(input: String): String {
        if (!input.contains("用户补充：")) return input
        val supplements = input.lineSequence()
            .mapNotNull { it.substringAfter("用户补充：", "").trim().takeIf(String::isNotBlank) }
            .toList()
        if (supplements.isEmpty()) return input
        if (containsAny(input, "短信", "发消息", "发个信息")) {
            val recipient = phone.find(input)?.value.orEmpty()
            // The body is the newest supplement without a phone number; the recipient is the first
            // number found anywhere in the input.
            val body = supplements.asReversed().firstOrNull { !phone.containsMatchIn(it) }.orEmpty()
            if (recipient.isNotBlank() && body.isNotBlank()) return "给${recipient}发短信，内容是$body"
        }
        if (containsAny(input, "邮件", "email", "e-mail")) {
            val address = email.find(input)?.value.orEmpty()
            val body = supplements.asReversed().firstOrNull { !email.containsMatchIn(it) }.orEmpty()
            if (address.isNotBlank() && body.isNotBlank()) return "给${address}发邮件，内容是$body"
        }
        return input
    }

    private fun containsAny(text: String, vararg values: String): Boolean =
        values.any { text.contains(it, ignoreCase = true) }

    /**
     * Removes every occurrence of each word in the given order, then trims spaces and common
     * punctuation from both ends only.
     */
    private fun removeCommonWords(text: String, vararg values: String): String {
        var result = text
        values.forEach { result = result.replace(it, "", ignoreCase = true) }
        return result.trim(' ', '，', ',', '。', '？', '?')
    }
}
