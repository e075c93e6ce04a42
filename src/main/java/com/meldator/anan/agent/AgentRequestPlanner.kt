/*
 * Turns a free-form user request into an AgentRequestPlan and builds the short texts shown to the
 * user or sent to the model. plan tries each route in a fixed order: a clarification question,
 * then a multi-step plan with a locally grounded first action, then a direct local parse, and
 * finally a hand-off to model routing. The step, summary and thought helpers only format text from
 * an action or request. No state is kept between calls; apart from the default clock, each result
 * depends only on the arguments.
 */
package com.meldator.anan.agent

import java.time.LocalDateTime

object AgentRequestPlanner {
    /**
     * visibleThoughtStep puts this prefix in front of its text; the 600-character cap applies to
     * the summary only, not the prefix.
     */
    const val VISIBLE_THOUGHT_PREFIX = "思考摘要："

    // 依次尝试：澄清追问、多步骤规划、本地直接解析，最后交给模型判断。
    fun plan(input: String, now: LocalDateTime = LocalDateTime.now()): AgentRequestPlan {
        // Clarification is checked first, so an incomplete request gets a question even when a
        // parser could build an action from it.
        AgentClarificationParser.clarificationFor(input)?.let {
            return AgentRequestPlan(
                action = null,
                clarification = it,
                steps = listOf("识别操作意图", "检查执行所需信息", "等待用户补充")
            )
        }
        // The first positional flag is true only when no local first action was found; the other
        // two are always true on this path.
        if (requiresPlanning(input)) {
            val action = groundedFirstAction(input, now)
            return AgentRequestPlan(
                action,
                null,
                action?.let(::stepsFor) ?: listOf("识别多步骤任务", "生成行动规划", "选择第一个可执行工具"),
                action == null,
                true,
                true
            )
        }
        // Both the parse and the implicit file check work on the resolved command, not the raw
        // input.
        val resolvedInput = AgentClarificationParser.resolvedCommand(input)
        val directAction = AgentCommandParser.parse(resolvedInput, now)
            ?: if (LocalFileQueryInterpreter.looksLikeImplicitFileRequest(resolvedInput)) {
                val interpretation = LocalFileQueryInterpreter.interpret(resolvedInput)
                // With no topic, no extension and no recent-files listing, a search would have no
                // criteria, so the user is asked to add some instead.
                if (
                    interpretation.topicGroups.isEmpty() &&
                    interpretation.extensions.isEmpty() &&
                    !interpretation.listRecentFiles
                ) {
                    return AgentRequestPlan(
                        action = null,
                        clarification = "你想找哪类资料？请补充主题、文件名或类型，例如“合同 PDF”。",
                        steps = listOf("识别为本机文件检索", "检查检索条件", "等待用户补充")
                    )
                }
                SearchLocalFilesAction(resolvedInput)
            } else {
                null
            }
        if (directAction != null) {
            return AgentRequestPlan(directAction, null, stepsFor(directAction))
        }
        // Nothing matched locally. shouldAskModel sees the original input, and the action signal
        // sets both likelyAction and useDeepPlanning.
        val shouldAsk = AgentToolCatalog.shouldAskModel(input)
        val hasActionSignal = likelyActionRequest(input)
        return AgentRequestPlan(
            action = null,
            clarification = null,
            steps = listOf("识别操作意图", "匹配可用工具"),
            needsModelRouting = shouldAsk,
            likelyAction = hasActionSignal,
            useDeepPlanning = hasActionSignal
        )
    }

    /**
     * The three file actions get their own step lists; every other action gets a generic four-step
     * template built from its title.
     */
    fun stepsFor(action: AgentAction): List<String> = when (action) {
        is SearchLocalFilesAction -> listOf(
            "识别为本机文件检索",
            "提取主题、文件类型、时间范围和排序方式",
            "等待授权后在本机搜索",
            "按相关性与修改时间排序并检查结果"
        )
        is OpenLocalFileAction -> listOf("核对文件路径来自真实检索结果", "检查文件是否仍然存在且可读取", "等待用户确认", "交给兼容应用打开")
        is ShareLocalFileAction -> listOf("核对文件路径来自真实检索结果", "检查文件是否仍然存在且可读取", "等待用户确认", "打开 Android 分享面板")
        else -> listOf("识别为${action.title}", "校验操作参数与安全边界", "等待用户确认", "交给 Android 系统执行并返回结果")
    }

    /**
     * Returns true on any connector word, or when words from two different action groups appear.
     * English connectors include spaces, so after trimming they need words on both sides. Example:
     * "find my report then share it" matches " then "; "find report and share it" has no connector
     * but hits the search and share groups, giving 2.
     */
    fun requiresPlanning(input: String): Boolean {
        val text = input.trim().lowercase()
        if (text.isBlank()) return false
        val connectors = listOf("然后", "接着", "随后", "完成后", "找到后", "如果", "并且", "再把", "再将", " then ", " after ", " after that", " once ", " if ", " and then ")
        if (connectors.any(text::contains)) return true
        val actionGroups = listOf(
            listOf("找", "搜索", "查找", "检索", "翻出来", "find", "search", "locate"),
            listOf("打开", "查看", "open", "view"),
            listOf("分享", "发送", "转发", "share", "send", "forward"),
            listOf("导航", "带我去", "navigate", "directions"),
            listOf("提醒", "闹钟", "倒计时", "remind", "alarm", "timer")
        )
        // Groups are counted, not words, so "search and find" counts as 1.
        return actionGroups.count { group -> group.any(text::contains) } >= 2
    }

    /**
     * Uses the same local parse as the direct route. If that fails, it falls back to an English
     * search, but only when the text has both a search verb and a file word.
     */
    private fun groundedFirstAction(input: String, now: LocalDateTime): AgentAction? {
        val command = AgentClarificationParser.resolvedCommand(input)
        AgentCommandParser.parse(command, now)?.let { return it }
        if (LocalFileQueryInterpreter.looksLikeImplicitFileRequest(command)) {
            return SearchLocalFilesAction(command)
        }
        val text = command.lowercase()
        val wantsSearch = listOf("find", "search", "locate").any(text::contains)
        val mentionsFile = listOf("file", "document", "pdf", "ppt", "pptx", "doc", "docx", "resume", "report")
            .any(text::contains)
        if (!wantsSearch || !mentionsFile) return null
        return SearchLocalFilesAction(extractEnglishFileQuery(command))
    }

    /**
     * Example: "please find my resume pdf and then share it" loses everything from "and then"
     * onward, then "please", "find" and "my", which leaves "resume pdf". If nothing remains, the
     * trimmed input is used; the result is capped at 200 characters.
     */
    private fun extractEnglishFileQuery(input: String): String {
        val stripped = input.lowercase()
            .replace(Regex("\\b(?:and\\s+then|then|after\\s+that)\\b.*$"), " ")
            .replace(Regex("\\b(?:please|find|search|locate|the|my|a|an|file|document)\\b"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        return stripped.ifBlank { input.trim() }.take(200)
    }

    fun fallbackPlanSummary(input: String, firstAction: AgentAction? = null): String {
        // Share words are checked before open words, so a request that mentions both gets the
        // share summary.
        if (firstAction is SearchLocalFilesAction) return when {
            listOf("分享", "发送", "转发", "share", "send", "forward").any(input.lowercase()::contains) ->
                "先在本机检索目标文件；根据真实结果核对路径；再让用户确认分享。"
            listOf("打开", "查看", "open", "view").any(input.lowercase()::contains) ->
                "先在本机检索目标文件；根据真实结果选择匹配文件；再让用户确认打开。"
            else -> "先在本机检索目标文件；检查并排序真实结果；最后向用户汇报。"
        }
        if (firstAction == null) return "理解完整目标与依赖关系；确认必要信息；每次只选择一个安全工具并根据真实结果继续。"
        return "先执行${firstAction.title}；检查 Android 返回的真实结果；再决定下一步或结束。"
    }

    /**
     * Search actions are interpreted again to list clues: the first word of each topic group, the
     * extensions, and the time, size and limit hints. A recent-files listing hides the time-range
     * hint. The whole text is cut to 600 characters, which can shorten the plan summary.
     */
    fun visibleIntentThought(
        goal: String,
        action: AgentAction,
        usedFallback: Boolean = false,
        planSummary: String = ""
    ): String = buildString {
        append("识别意图：")
        append(action.title)
        if (action is SearchLocalFilesAction) {
            val interpretation = LocalFileQueryInterpreter.interpret(action.query)
            val keywords = buildList {
                interpretation.topicGroups.forEach { group -> group.firstOrNull()?.let(::add) }
                if (interpretation.extensions.isNotEmpty()) {
                    add("类型 ${interpretation.extensions.joinToString("/")}")
                }
                when {
                    interpretation.listRecentFiles -> add("按修改时间列出最近文件")
                    interpretation.modifiedAfterMillis != null -> add("限定最近时间范围")
                }
                if (interpretation.sortBySize) add("按大小排序")
                interpretation.requestedLimit?.let { add("返回 $it 个") }
            }
            append("\n提取线索：")
            append(keywords.joinToString("，").ifBlank { "使用完整口语请求进行检索" })
            append("\n安全检查：")
            append("只读取用户可访问的共享存储，不上传文件信息")
        } else {
            append("\n提取参数：")
            append(action.description.replace('\n', ' ').take(140))
            append("\n安全检查：")
            append("参数通过本地校验，执行前仍需用户确认")
        }
        append("\n判断结果：")
        append(if (usedFallback) "模型输出不够可靠，采用已校验的本地候选" else "意图与工具匹配，可以进入下一步")
        if (planSummary.isNotBlank()) {
            append("\n行动计划：")
            append(planSummary.replace('\n', ' ').take(180))
        }
    }.take(600)

    fun visibleThoughtStep(summary: String): String {
        return "${AgentRequestPlanner.VISIBLE_THOUGHT_PREFIX}${summary.trim().take(600)}"
    }

    /**
     * Question or chat phrases are matched anywhere in the text, not just at the start, and they
     * win. "为什么打开不了" returns false even though it contains 打开.
     */
    fun likelyActionRequest(input: String): Boolean {
        val text = input.trim().lowercase()
        if (text.isBlank()) return false
        // 疑问、闲聊类请求不视为操作请求。
        val nonActionPrefixes = listOf("你觉得", "为什么", "是什么", "什么是", "解释一下", "介绍一下", "聊聊")
        if (nonActionPrefixes.any(text::contains)) return false
        val signals = listOf(
            "记得", "别让我", "叫我", "喊我", "处理一下", "弄一下", "搞一下",
            "提醒", "闹钟", "倒计时", "安排", "日程", "发给", "告诉", "说一声",
            "打电话", "联系", "导航", "带我去", "怎么去", "打开", "开启", "关掉", "设置",
            "找", "翻出来", "调出来", "搜", "查", "看看", "分享", "转发"
        )
        if (signals.any(text::contains)) return true
        // A leading 把/将/去/用/给 must be followed by at least one more character.
        if (Regex("^(把|将|去|用|给).{1,80}").containsMatchIn(text)) return true
        // Example: "明天下午开会" has no signal word, but 明天 is a time and 开会 is an event, so the result
        // is true.
        val hasTime = Regex("(今天|明天|后天|早上|上午|下午|晚上|周[一二三四五六日天]|星期|\\d{1,2}点)").containsMatchIn(text)
        val eventSignal = listOf("开会", "会议", "碰一下", "见面", "约一下")
        return hasTime && eventSignal.any(text::contains)
    }

    // 当前请求含指代词时，附上最近对话作为上下文。
    fun contextualModelInput(recentMessages: List<Pair<String, String>>, current: String): String {
        val needsContext = listOf("刚才", "上次", "之前", "前面", "那个", "这个", "它", "还是", "上一个", "下一个", "第一个", "第二个", "这份", "那份")
            .any(current::contains)
        if (!needsContext) return current
        val recent = recentMessages.takeLast(6)
            .filter { it.second.isNotBlank() }
            .joinToString("\n") { (role, content) ->
                "${if (role == "user") "用户" else "Anan"}：${content.replace('\n', ' ').take(180)}"
            }
        // If every recent message was blank, the request is returned unchanged.
        return if (recent.isBlank()) current else "最近对话：\n$recent\n当前请求：$current"
    }
}
