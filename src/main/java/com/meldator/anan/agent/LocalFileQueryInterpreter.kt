/*
 * Turns a free-text, mostly Chinese file request into a LocalFileQueryPlan holding extensions,
 * topic groups, a modified-after cutoff, a size-sort flag, a count limit and a readable summary.
 * interpret lowercases the query once and reads every flag from that copy. It strips a separate
 * working copy of type words, filler and punctuation until only topic words remain, and
 * topicAlternatives widens each of those into search variants. looksLikeImplicitFileRequest reuses
 * the same type patterns to judge whether loose input is a file lookup at all.
 */
package com.meldator.anan.agent

import java.util.Locale

object LocalFileQueryInterpreter {
    // Phrases asking for a plain listing of recently added or changed files
    private val broadRecentListingPatterns = listOf(
        Regex(
            "(?:最近|刚刚|这几天).{0,10}(?:保存|下载|修改|创建|新增|收到|有).{0,10}(?:哪些|什么|文件|文档|东西)"
        ),
        Regex(
            "(?:最近|刚刚|这几天).{0,8}(?:有哪些|有什么|哪些|什么)(?:文件|文档|资料|下载)?"
        ),
        Regex("(?:列出|看看|查看).{0,8}(?:最近|最新).{0,8}(?:文件|文档|资料|下载)")
    )

    // Words naming a file type, mapped to the extensions they stand for. A Latin type word counts
    // only on its own, so "rar" in "library" or "word" in "password" names no type.
    private val typeAliases = linkedMapOf(
        Regex("""(?i)pptx?|powerpoint|演示文稿|幻灯片""") to setOf("ppt", "pptx", "pps", "ppsx"),
        Regex("""(?i)pdf""") to setOf("pdf"),
        Regex("""(?i)docx?|word|文档""") to setOf("doc", "docx"),
        Regex("""(?i)xlsx?|excel|表格|电子表格""") to setOf("xls", "xlsx", "csv"),
        Regex("""(?i)jpe?g|png|图片|照片""") to setOf("jpg", "jpeg", "png", "webp", "heic"),
        Regex("""(?i)mp4|视频""") to setOf("mp4", "mkv", "mov", "avi"),
        Regex("""(?i)mp3|音频|录音""") to setOf("mp3", "m4a", "wav", "aac"),
        Regex("""(?i)txt|markdown|md""") to setOf("txt", "md"),
        Regex("""(?i)zip|rar|7z|压缩包""") to setOf("zip", "rar", "7z"),
        Regex("""(?i)apk|安装包""") to setOf("apk")
    ).mapKeys { (pattern, _) -> Regex("""(?<![a-z])(?:${pattern.pattern})(?![a-z])""") }

    // Filler words removed before the remaining text is split into topics
    private val stopWords = listOf(
        "帮我", "请", "在手机里面", "在手机里", "在手机上", "手机里的",
        "手机上的", "在本地", "本地的", "本机里的", "本机上的", "本机的",
        "查找", "搜索", "寻找", "检索", "找一下", "找一找", "找找",
        "找到",
        "看看", "有没有", "关于", "有关", "相关的", "相关",
        "一个", "一份", "一篇", "名为", "叫做", "我的", "这个", "那个",
        "在哪里", "在哪", "文件", "资料", "下载的", "下载",
        "刚刚", "最近", "今天", "昨天", "最大的", "最大",
        "两个", "三个", "五个", "十个"
    )

    /**
     * The time cutoffs are measured back from nowMillis, so passing a fixed value gives repeatable
     * plans.
     */
    internal fun interpret(
        query: String,
        nowMillis: Long = System.currentTimeMillis()
    ): LocalFileQueryPlan {
        val normalized = query.lowercase(Locale.getDefault())
        val isRecentListing = broadRecentListingPatterns.any { it.containsMatchIn(normalized) }
        val extensions = linkedSetOf<String>()
        var working = normalized
        // Every alias is removed from the working text whether or not it matched, so type words
        // never become topics; "找pdf简历" yields extensions {pdf} and working text "找 简历".
        for ((pattern, values) in typeAliases) {
            if (pattern.containsMatchIn(working)) {
                extensions.addAll(values)
            }
            working = working.replace(pattern, " ")
        }
        // Removal follows list order, so longer phrases such as "在手机里面" or "最大的" go before their
        // shorter prefixes and leave no fragments.
        for (word in stopWords) {
            working = working.replace(word, " ", ignoreCase = true)
        }
        // For listings, verbs and question words are also dropped: "最近下载了哪些文件" shrinks to "了",
        // which the length filter then discards, leaving no topics.
        if (isRecentListing) {
            working = working.replace(
                Regex("我|给我|保存了?|下载了?|修改了?|创建了?|新增了?|收到了?|有哪些|有些什么|有什么|哪些|什么|列出|查看|新文件|东西"),
                " "
            )
        }
        // Only a "的" that ends a word is removed, so a "的" inside a phrase stays.
        working = working.replace(Regex("""的(?=\s|$)"""), " ")
        working = working.replace(Regex("""[，。！？、,.!?：:（）()\[\]{}]+"""), " ")
        working = working.replace(Regex("""\s+"""), " ").trim()

        // Single characters only count as topics when they contain a digit
        val keywords = working.split(' ')
            .filter { it.length >= 2 || it.any(Char::isDigit) }
            .distinct()
            .take(8)
            .map(::topicAlternatives)
        // The first matching branch wins: today or just now looks back 24 hours, yesterday 48
        // hours, and recent 7 days. With nowMillis 1,000,000,000, "今天" gives 913,600,000. A recent
        // listing gets no 7-day cutoff from "最近" alone.
        val modifiedAfter = when {
            normalized.contains("今天") || normalized.contains("刚刚") -> {
                nowMillis - 24 * 60 * 60 * 1000L
            }

            normalized.contains("昨天") -> nowMillis - 2 * 24 * 60 * 60 * 1000L
            !isRecentListing && (
                normalized.contains("最近") || normalized.contains("刚下载")
                ) -> {
                nowMillis - 7 * 24 * 60 * 60 * 1000L
            }

            else -> null
        }
        val sortBySize = normalized.contains("最大") || normalized.contains("最大的")
        // The lookbehind blocks a match that starts mid-number, so "123个" gives no digit limit and
        // falls through to the word counts, while "找3个pdf" gives 3.
        val limit = Regex("""(?<!\d)(\d{1,2})(?:个|份|条)""")
            .find(normalized)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
            ?: when {
                normalized.contains("两个") -> 2
                normalized.contains("三个") -> 3
                normalized.contains("五个") -> 5
                normalized.contains("十个") -> 10
                else -> null
            }
        // Each topic is shown by its first alternative, the word itself, and with no other part
        // the raw query is quoted.
        val summary = buildList {
            if (keywords.isNotEmpty()) add("主题“${keywords.joinToString("、") { it.firstOrNull().orEmpty() }}”")
            if (extensions.isNotEmpty()) add("类型 ${extensions.joinToString("/")}")
            if (modifiedAfter != null) add("优先最近文件")
            if (isRecentListing) add("按修改时间列出最近文件")
            if (sortBySize) add("按文件大小排序")
        }.joinToString("，").ifBlank { "文件名或路径“$query”" }

        return LocalFileQueryPlan(
            originalQuery = query,
            topicGroups = keywords,
            extensions = extensions,
            modifiedAfterMillis = modifiedAfter,
            sortBySize = sortBySize,
            listRecentFiles = isRecentListing,
            requestedLimit = limit,
            summary = summary
        )
    }

    /**
     * Returns true only when a type word or file word appears alongside a retrieval word and no
     * other file operation is named; "昨天那个pdf" passes and "删除pdf" does not.
     */
    fun looksLikeImplicitFileRequest(input: String): Boolean {
        val normalized = input.lowercase(Locale.getDefault())
        // File operations other than finding are never treated as a lookup
        if (
            listOf("删除", "清理", "移动", "重命名", "上传", "发送").any(normalized::contains)
        ) {
            return false
        }
        val hasFileSignal =
            typeAliases.keys.any { it.containsMatchIn(normalized) } ||
                    listOf("文件", "资料", "下载内容").any(normalized::contains)
        val hasRetrievalSignal = listOf(
            "找", "在哪", "哪里", "有没有", "看看", "给我", "那个", "这个",
            "昨天", "最近", "刚下载"
        ).any(normalized::contains)
        return hasFileSignal && hasRetrievalSignal
    }

    /**
     * Builds the alternatives searched for one topic, with the topic itself first.
     */
    private fun topicAlternatives(topic: String): List<String> {
        val aliases = mutableListOf(topic)
        // Any résumé-related word pulls in the whole synonym set.
        if (listOf("简历", "履历", "求职", "resume", "curriculum", "vitae").any(topic::contains)) {
            aliases += listOf("简历", "履历", "求职", "resume", "curriculum vitae")
        }
        // Short Chinese phrases without spaces are also searched by their two halves
        if (
            topic.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN } &&
            topic.length in 4..10 &&
            topic.none(Char::isWhitespace)
        ) {
            // Odd lengths split unevenly: "季度销售报告" gives "季度销" and "售报告", and a five-character
            // topic gives 2 and 3 characters.
            aliases += topic.take(topic.length / 2)
            aliases += topic.drop(topic.length / 2)
        }
        // Alternatives shorter than two characters are dropped, so a one-digit topic such as "3"
        // comes back as an empty group.
        return aliases.filter { it.length >= 2 }.distinct()
    }
}
