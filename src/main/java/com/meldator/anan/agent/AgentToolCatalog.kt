/*
 * Defines the fixed set of phone actions a language model may request, and turns model replies
 * into validated AgentAction values or route decisions. The definitions list feeds the
 * constrained-decoding grammar, the text-mode system prompt and the OpenAI-style function schema,
 * so adding a tool there changes all three. Text replies go through parseModelDecision: it
 * extracts a four-string tool/arg1/arg2/arg3 envelope by JSON parsing or by a regex fallback, and
 * parseModelOutput then validates it for each tool. Native function calls go through
 * parseNativeToolCall, which maps named arguments onto the same envelope and reuses that path, so
 * both modes share one set of limits. riskFor, toolNameFor and signatureFor classify an action
 * that has already been built, or build a key for it.
 */
package com.meldator.anan.agent

import java.net.URI
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 单一真源：模型 grammar 与执行器从这里派生。
 * 固定的 tool/arg1/arg2/arg3 信封把格式错误集中在 none。
 */
object AgentToolCatalog {
    /**
     * Tool name meaning "no action". parseModelDecision maps it to AgentRouteDecision.NoTool, and
     * it does the same for every reply that fails to parse or validate.
     */
    const val NO_TOOL = "none"

    /**
     * Slot order matters: in parseNativeToolCall, argumentSlots 0 to 2 become arg1 to arg3. The
     * names are also added to the grammar's tool alternatives and to the prompt's slot list. Each
     * definition's risk equals what riskFor returns for the action that tool produces, so the two
     * must change together.
     */
    val definitions: List<AgentToolDefinition> = listOf(
        AgentToolDefinition("set_alarm", "Create a system alarm", listOf("hour", "minute", "label"), AgentToolRisk.CREATES_OR_SHARES_DATA),
        AgentToolDefinition("set_timer", "Start a system timer", listOf("seconds", "label"), AgentToolRisk.CREATES_OR_SHARES_DATA),
        AgentToolDefinition("calendar_event", "Draft a calendar event", listOf("start_iso", "title"), AgentToolRisk.CREATES_OR_SHARES_DATA),
        AgentToolDefinition("dial", "Open the dialer", listOf("phone"), AgentToolRisk.OPENS_EXTERNAL_APP),
        AgentToolDefinition("compose_sms", "Draft an SMS", listOf("phone", "body"), AgentToolRisk.CREATES_OR_SHARES_DATA),
        AgentToolDefinition("compose_email", "Draft an email", listOf("address", "subject", "body"), AgentToolRisk.CREATES_OR_SHARES_DATA),
        AgentToolDefinition("open_url", "Open an http(s) URL", listOf("url"), AgentToolRisk.OPENS_EXTERNAL_APP),
        AgentToolDefinition("web_search", "Search the web in a browser", listOf("query"), AgentToolRisk.OPENS_EXTERNAL_APP),
        AgentToolDefinition("share_text", "Open the Android share sheet", listOf("text"), AgentToolRisk.CREATES_OR_SHARES_DATA),
        AgentToolDefinition("open_settings", "Open Android settings", listOf("destination"), AgentToolRisk.OPENS_EXTERNAL_APP),
        AgentToolDefinition("amap_navigation", "Navigate with Amap", listOf("destination"), AgentToolRisk.OPENS_EXTERNAL_APP),
        AgentToolDefinition("amap_search", "Search nearby places with Amap", listOf("keyword"), AgentToolRisk.OPENS_EXTERNAL_APP),
        AgentToolDefinition("search_local_files", "Search shared storage by name or path", listOf("query"), AgentToolRisk.SPECIAL_PERMISSION),
        AgentToolDefinition("open_local_file", "Open a file returned by local file search", listOf("path"), AgentToolRisk.OPENS_EXTERNAL_APP),
        AgentToolDefinition("share_local_file", "Share a file returned by local file search", listOf("path"), AgentToolRisk.CREATES_OR_SHARES_DATA)
    )

    /**
     * GBNF grammar that forces exactly one object with the keys tool, arg1, arg2 and arg3, in that
     * order, all as JSON strings. Hours and seconds therefore arrive as text, and parseModelOutput
     * converts them.
     */
    val grammar: String = buildString {
        append("root ::= ws \"{\" ws \"\\\"tool\\\"\" ws \":\" ws tool ws \",\" ws ")
        append("\"\\\"arg1\\\"\" ws \":\" ws string ws \",\" ws ")
        append("\"\\\"arg2\\\"\" ws \":\" ws string ws \",\" ws ")
        append("\"\\\"arg3\\\"\" ws \":\" ws string ws \"}\" ws\n")
        append("tool ::= ")
        // Besides the defined names, the tool rule allows none, final and clarify. With the
        // grammar active, no other tool name can be sampled.
        append(
            (listOf(NO_TOOL, "final", "clarify") + definitions.map { it.name })
                .joinToString(" | ") { quoted(it) }
        )
        append("\nstring ::= \"\\\"\" chars \"\\\"\"\n")
        // chars accepts any character except a quote or a backslash, or a JSON escape. These are
        // the same escapes that unescape decodes.
        append("chars ::= ([^\"\\\\] | \"\\\\\" ([\"\\\\/bfnrt] | \"u\" [0-9a-fA-F] ")
        append("[0-9a-fA-F] [0-9a-fA-F] [0-9a-fA-F]))*\nws ::= [ \\t\\n\\r]*")
    }

    /**
     * Fallback, used only when no candidate parses as JSON with a non-blank tool. Each group
     * captures a string body that may still contain backslash escapes, which unescape decodes.
     */
    private val FIXED_ENVELOPE = Regex(
        "\\s*\\{\\s*\"tool\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*" +
            "\"arg1\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*" +
            "\"arg2\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*,\\s*" +
            "\"arg3\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"\\s*\\}\\s*"
    )
    /**
     * An optional leading plus, then 3 to 15 digits and nothing else. It is checked after
     * normalizedPhone strips spaces and hyphens.
     */
    private val PHONE = Regex("\\+?\\d{3,15}")
    /**
     * Used with matches, so the whole value must fit: a local part, an @, and a domain with a dot
     * and an alphabetic top-level part of at least two letters.
     */
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

    // GBNF literal that matches the JSON string token "value".
    private fun quoted(value: String): String = "\"\\\"$value\\\"\""

    /**
     * Input that is blank or longer than 500 characters is not routed to the model.
     */
    fun shouldAskModel(input: String): Boolean = input.isNotBlank() && input.length <= 500
    /**
     * Builds the function list for native tool calling: one function per definition, every
     * parameter typed as a string with a Chinese description, required names from
     * requiredArguments, and additionalProperties false. A separate clarify function is added.
     * Unlike the text grammar, this list offers no final function.
     */
    fun openAiToolsJson(): String {
        val tools = JSONArray()
        definitions.forEach { definition ->
            tools.put(
                JSONObject()
                    .put("type", "function")
                    .put(
                        "function",
                        JSONObject()
                            .put("name", definition.name)
                            .put("description", toolDescription(definition.name))
                            .put(
                                "parameters",
                                JSONObject()
                                    .put("type", "object")
                                    .put(
                                        "properties",
                                        JSONObject().also { properties ->
                                            definition.argumentSlots.forEach { slot ->
                                                properties.put(
                                                    slot,
                                                    JSONObject()
                                                        .put("type", "string")
                                                        .put("description", argumentDescription(definition.name, slot))
                                                )
                                            }
                                        }
                                    )
                                    .put(
                                        "required",
                                        JSONArray(requiredArguments(definition.name))
                                    )
                                    .put("additionalProperties", false)
                            )
                    )
            )
        }
        // clarify has no AgentToolDefinition, so it is added by hand here. Its single question
        // argument is the one parseNativeToolCall reads back.
        tools.put(
            JSONObject()
                .put("type", "function")
                .put(
                    "function",
                    JSONObject()
                        .put(
                            "name",
                            "clarify"
                        )
                        .put(
                            "description",
                            "信息不足或指令含糊时，向用户提出一个简短、具体的追问。"
                        )
                        .put(
                            "parameters",
                            JSONObject()
                                .put("type", "object")
                                .put(
                                    "properties",
                                    JSONObject().put(
                                        "question",
                                        JSONObject()
                                            .put("type", "string")
                                            .put("description", "需要用户补充的问题")
                                    )
                                )
                                .put("required", JSONArray(listOf("question")))
                                .put("additionalProperties", false)
                        )
                )
        )
        return tools.toString()
    }

    /**
     * Prompt for native tool-calling mode. The current time is embedded so the model can resolve
     * relative times. It tells the model to answer in plain text only for questions, writing or
     * chat.
     */
    fun nativeToolsSystemPrompt(now: LocalDateTime): String = """
        你是 Android 助手 Anan 的操作决策器。当前本地时间：$now。
        请理解中文口语、省略表达和提供的最近对话。
        用户要求手机执行操作时必须调用最合适的函数；缺少必要信息时调用 clarify。
        只有用户在提问、创作或闲聊时才直接返回普通文本，不要声称已经执行任何操作。
        Anan 会在本地校验参数、展示确认并执行函数。
    """.trimIndent()

    /**
     * Prompt for the grammar-constrained text mode. The slot list is generated from definitions,
     * so each slot's position matches the arg1 to arg3 order that parseModelOutput reads. The
     * rules and few-shot examples are fixed text.
     */
    fun systemPrompt(now: LocalDateTime): String = buildString {
        appendLine("你是 Android 助手 Anan 的工具路由器，必须理解中文口语、省略表达和多轮上下文。")
        appendLine("当前本地时间：$now")
        appendLine("只返回一个 JSON 对象，不要解释：")
        appendLine("""{"tool":"tool_name","arg1":"","arg2":"","arg3":""}""")
        appendLine("只有提问或闲聊才使用 tool=none。口语化操作请求也必须选择工具。")
        appendLine("缺少必要参数时使用 tool=clarify，并把一个简短具体的追问放入 arg1。")
        appendLine("工具结果表明任务已完成时使用 tool=final，并把简洁结果放入 arg1。")
        appendLine("不要声称已经执行。参数槽位如下：")
        definitions.forEach { appendLine("- ${it.name}: ${it.argumentSlots.joinToString(", ")}") }
        appendLine("- none: all arguments empty")
        appendLine("- clarify: arg1 is the follow-up question; arg2 and arg3 are empty")
        appendLine("- final: arg1 is the concise final answer; arg2 and arg3 are empty")
        // These two format rules match the parsers: LocalDateTime.parse needs an ISO local
        // date-time, and settingsAction knows only these six values.
        appendLine("calendar_event arg1 must be ISO local date-time such as 2026-08-02T15:00.")
        appendLine("open_settings arg1 must be one of main,wifi,bluetooth,location,notifications,app_details.")
        appendLine("For search_local_files, arg1 must preserve compact topic, file type, time and ordering clues. Time-only requests such as recent files are valid and need no topic.")
        // safeSharedFilePath checks only the shape of a path, so where the path came from is left
        // to this instruction.
        appendLine("For open_local_file and share_local_file, arg1 must be an exact absolute path returned by a previous search result. Never invent a path.")
        appendLine("Examples:")
        appendLine("""User: open wifi settings""")
        appendLine("""Output: {"tool":"open_settings","arg1":"wifi","arg2":"","arg3":""}""")
        appendLine("User: 帮我导航去机场")
        appendLine("""Output: {"tool":"amap_navigation","arg1":"机场","arg2":"","arg3":""}""")
        appendLine("User: 找一下关于年终总结的PPT")
        appendLine("""Output: {"tool":"search_local_files","arg1":"年终总结 ppt","arg2":"","arg3":""}""")
        appendLine("User: 最近我保存了哪些文件")
        appendLine("""Output: {"tool":"search_local_files","arg1":"最近保存了哪些文件","arg2":"","arg3":""}""")
        appendLine("User: 你觉得地图软件哪个好")
        appendLine("""Output: {"tool":"none","arg1":"","arg2":"","arg3":""}""")
        appendLine("User: 帮我发个短信")
        appendLine("""Output: {"tool":"clarify","arg1":"你想发给哪个号码，内容是什么？","arg2":"","arg3":""}""")
        appendLine("User: 明早别让我睡过头")
        appendLine("""Output: {"tool":"clarify","arg1":"明早几点叫醒你？","arg2":"","arg3":""}""")
        appendLine("User: 把蓝牙给我开一下")
        appendLine("""Output: {"tool":"open_settings","arg1":"bluetooth","arg2":"","arg3":""}""")
        appendLine("User: 过半小时喊我收衣服")
        // Shows a relative time turned into seconds: half an hour becomes 1800, inside set_timer's
        // range of 1 to 86400.
        appendLine("""Output: {"tool":"set_timer","arg1":"1800","arg2":"收衣服","arg3":""}""")
        appendLine("User: 上次那个汇报 PPT 给我翻出来")
        appendLine("""Output: {"tool":"search_local_files","arg1":"汇报 ppt","arg2":"","arg3":""}""")
        appendLine("User: 给老王说一声我晚点到")
        // Shows the model asking for a number instead of a name, because dial and compose_sms keep
        // a phone value only if it matches PHONE.
        appendLine("""Output: {"tool":"clarify","arg1":"目前不能读取联系人，请提供老王的手机号码。","arg2":"","arg3":""}""")
        appendLine("User: 找一下关于季度汇报的 PPT")
        appendLine("""Output: {"tool":"search_local_files","arg1":"季度汇报 ppt","arg2":"","arg3":""}""")
    }

    /**
     * Turns a text-mode reply into a route decision. clarify and final carry arg1, cut to 240 and
     * 1000 characters; a blank arg1 degrades to NoTool. For any other tool, parseModelOutput
     * parses the same output again, and a failed validation also ends as NoTool rather than an
     * error.
     */
    fun parseModelDecision(
        output: String,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): AgentRouteDecision {
        val values = envelopeValues(output) ?: return AgentRouteDecision.NoTool
        val tool = values[0]
        val arg1 = values[1]
        if (tool == "clarify") {
            val question = arg1.take(240).takeIf(String::isNotBlank)
                ?: return AgentRouteDecision.NoTool
            return AgentRouteDecision.Clarify(question)
        }
        if (tool == "final") {
            val answer = arg1.take(1000).takeIf(String::isNotBlank)
                ?: return AgentRouteDecision.NoTool
            return AgentRouteDecision.Final(answer)
        }
        if (tool == NO_TOOL) {
            return AgentRouteDecision.NoTool
        }
        // zoneId is passed through because calendar_event is the one branch that converts local
        // times to epoch milliseconds.
        return parseModelOutput(output, zoneId)?.let(AgentRouteDecision::Action)
            ?: AgentRouteDecision.NoTool
    }

    /**
     * Validates one envelope into a concrete action. It returns null for none, clarify, final and
     * unknown names (final reaches else), and when an argument fails its check. Text fields are
     * cut to fixed lengths, and blank labels or titles get Chinese defaults instead of failing.
     */
    fun parseModelOutput(output: String, zoneId: ZoneId = ZoneId.systemDefault()): AgentAction? {
        val values = envelopeValues(output) ?: return null
        val tool = values[0]
        val arg1 = values[1]
        val arg2 = values[2]
        val arg3 = values[3]
        // compose_sms is the one branch that always returns an action: an invalid number leaves
        // phoneNumber null, and the body may be empty.
        return when (tool) {
            NO_TOOL -> null
            "clarify" -> null
            "set_alarm" -> arg1.toIntOrNull()
                ?.takeIf { it in 0..23 }
                ?.let { hour ->
                    val minute = arg2.toIntOrNull()?.takeIf { it in 0..59 }
                        ?: return null
                    // Example: arg1 "7", arg2 "30" and arg3 "" give SetAlarmAction(7, 30, "Anan
                    // 提醒"). With arg2 "60" the minute check fails and the whole branch returns
                    // null.
                    SetAlarmAction(hour, minute, arg3.take(80).ifBlank { "Anan 提醒" })
                }
            "set_timer" -> arg1.toIntOrNull()
                ?.takeIf { it in 1..86_400 }
                ?.let { durationSeconds ->
                    SetTimerAction(durationSeconds, arg2.take(80).ifBlank { "Anan 提醒" })
                }
            "calendar_event" -> runCatching { LocalDateTime.parse(arg1) }.getOrNull()
                ?.let { start ->
                    CalendarEventAction(
                        arg2.take(120).ifBlank { "Anan 日程" },
                        start.atZone(zoneId).toInstant().toEpochMilli(),
                        start.plusHours(1).atZone(zoneId).toInstant().toEpochMilli()
                    )
                }
            "dial" -> arg1.normalizedPhone()?.let(::DialAction)
            "compose_sms" -> ComposeSmsAction(
                phoneNumber = arg1.normalizedPhone(),
                body = arg2.take(2000)
            )
            "compose_email" -> arg1.takeIf { it.isBlank() || EMAIL.matches(it) }
                ?.let {
                    // An empty address is allowed and becomes null, so a draft with only a subject
                    // and body is accepted. A non-empty address must match EMAIL entirely.
                    ComposeEmailAction(
                        address = it.takeIf(String::isNotBlank),
                        subject = arg2.take(200),
                        body = arg3.take(5000)
                    )
                }
            "open_url" -> safeHttpUrl(arg1)?.let(::OpenUrlAction)
            "web_search" -> arg1.take(300).takeIf(String::isNotBlank)?.let(::WebSearchAction)
            "share_text" -> arg1.take(5000).takeIf(String::isNotBlank)?.let(::ShareTextAction)
            "open_settings" -> arg1.settingsAction()
            "amap_navigation" -> arg1.take(200).takeIf(String::isNotBlank)
                ?.let(::AmapNavigationAction)
            "amap_search" -> arg1.take(200).takeIf(String::isNotBlank)
                ?.let(::AmapSearchAction)
            "search_local_files" -> arg1.take(200)
                .takeIf(String::isNotBlank)
                ?.let(::SearchLocalFilesAction)
            "open_local_file" -> safeSharedFilePath(arg1)?.let(::OpenLocalFileAction)
            "share_local_file" -> safeSharedFilePath(arg1)?.let(::ShareLocalFileAction)
            else -> null
        }
    }

    /**
     * Converts named native arguments into the positional envelope and reuses parseModelDecision,
     * so both modes share the same validation. Example: set_alarm with {"hour":7,"minute":30}
     * reads the slots hour, minute and label as "7", "30" and "". The result is SetAlarmAction(7,
     * 30, "Anan 提醒").
     */
    fun parseNativeToolCall(
        name: String,
        arguments: String,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): AgentRouteDecision {
        // Blank arguments count as an empty object. Text that is not a JSON object ends as NoTool.
        val json = runCatching { JSONObject(arguments.ifBlank { "{}" }) }
            .getOrNull() ?: return AgentRouteDecision.NoTool
        if (name == "clarify") {
            val question = json.stringOrEmpty("question").take(240)
            return question.takeIf(String::isNotBlank)
                ?.let(AgentRouteDecision::Clarify)
                ?: AgentRouteDecision.NoTool
        }
        // Unknown names end as NoTool. This includes final, which only the text grammar offers.
        val definition = definitions.firstOrNull { it.name == name }
            ?: return AgentRouteDecision.NoTool
        // Slots are read by name in definition order, which fixes the name that lands in arg1,
        // arg2 or arg3.
        val values = definition.argumentSlots
            .map { json.stringOrEmpty(it) }
        // Built with JSONObject so that quotes and control characters in values are escaped, and
        // envelopeValues reads them back (trimmed). Positions beyond the definition's slot count
        // stay empty.
        val envelope = JSONObject()
            .put("tool", name)
            .put("arg1", values.getOrElse(0) { "" })
            .put("arg2", values.getOrElse(1) { "" })
            .put("arg3", values.getOrElse(2) { "" })
            .toString()
        return parseModelDecision(envelope, zoneId)
    }

    /**
     * This when is an expression with no else branch, so it must cover every AgentAction subtype.
     * Each group mirrors the risk given to the matching definition.
     */
    fun riskFor(action: AgentAction): AgentToolRisk = when (action) {
        is SetAlarmAction,
        is SetTimerAction,
        is CalendarEventAction,
        is ComposeSmsAction,
        is ComposeEmailAction,
        is ShareTextAction,
        is ShareLocalFileAction -> AgentToolRisk.CREATES_OR_SHARES_DATA
        is DialAction,
        is OpenUrlAction,
        is WebSearchAction,
        is OpenSettingsAction,
        is AmapNavigationAction,
        is AmapSearchAction,
        is OpenLocalFileAction -> AgentToolRisk.OPENS_EXTERNAL_APP
        is SearchLocalFilesAction -> AgentToolRisk.SPECIAL_PERMISSION
    }

    /**
     * Inverse of the tool names matched in parseModelOutput. Each string must equal a name in
     * definitions.
     */
    fun toolNameFor(action: AgentAction): String = when (action) {
        is SetAlarmAction -> "set_alarm"
        is SetTimerAction -> "set_timer"
        is CalendarEventAction -> "calendar_event"
        is DialAction -> "dial"
        is ComposeSmsAction -> "compose_sms"
        is ComposeEmailAction -> "compose_email"
        is OpenUrlAction -> "open_url"
        is WebSearchAction -> "web_search"
        is ShareTextAction -> "share_text"
        is OpenSettingsAction -> "open_settings"
        is AmapNavigationAction -> "amap_navigation"
        is AmapSearchAction -> "amap_search"
        is SearchLocalFilesAction -> "search_local_files"
        is OpenLocalFileAction -> "open_local_file"
        is ShareLocalFileAction -> "share_local_file"
    }

    /**
     * Builds a comparison key from the tool name and the action's fields. The whole string is
     * lowercased, so web_search for "PDF" and for "pdf" give the same key. A null field, such as a
     * missing SMS number, appears as the text null.
     */
    fun signatureFor(action: AgentAction): String = when (action) {
        is SetAlarmAction -> "set_alarm:${action.hour}:${action.minute}:${action.label}"
        is SetTimerAction -> "set_timer:${action.durationSeconds}:${action.label}"
        is CalendarEventAction -> "calendar_event:${action.startMillis}:${action.eventTitle}"
        is DialAction -> "dial:${action.phoneNumber}"
        is ComposeSmsAction -> "compose_sms:${action.phoneNumber}:${action.body}"
        is ComposeEmailAction -> "compose_email:${action.address}:${action.subject}:${action.body}"
        is OpenUrlAction -> "open_url:${action.url}"
        is WebSearchAction -> "web_search:${action.query}"
        is ShareTextAction -> "share_text:${action.text}"
        is OpenSettingsAction -> "open_settings:${action.destination}"
        is AmapNavigationAction -> "amap_navigation:${action.destination}"
        is AmapSearchAction -> "amap_search:${action.keyword}"
        is SearchLocalFilesAction -> "search_local_files:${action.query}"
        is OpenLocalFileAction -> "open_local_file:${action.absolutePath}"
        is ShareLocalFileAction -> "share_local_file:${action.absolutePath}"
    }.lowercase()

    /**
     * Only spaces and hyphens are removed: "123-456 789" becomes "123456789" and passes PHONE.
     * Parentheses or dots stay in and make the result null.
     */
    private fun String.normalizedPhone(): String? = replace(" ", "")
        .replace("-", "")
        .takeIf(PHONE::matches)

    /**
     * Matching ignores case through lowercase(), so "WiFi" is accepted but "wi-fi" is not. The
     * second argument is the Chinese label for the destination.
     */
    private fun String.settingsAction(): OpenSettingsAction? = when (lowercase()) {
        "wifi" -> OpenSettingsAction(SettingsDestination.WIFI, "Wi-Fi 设置")
        "bluetooth" -> OpenSettingsAction(SettingsDestination.BLUETOOTH, "蓝牙设置")
        "location" -> OpenSettingsAction(SettingsDestination.LOCATION, "位置设置")
        "notifications" -> OpenSettingsAction(
            SettingsDestination.NOTIFICATIONS,
            "Anan 通知设置"
        )
        "app_details" -> OpenSettingsAction(
            SettingsDestination.APP_DETAILS,
            "Anan 应用设置"
        )
        "main" -> OpenSettingsAction(SettingsDestination.MAIN, "系统设置")
        else -> null
    }

    /**
     * Parses with java.net.URI and requires an http or https scheme, in any case. A missing scheme
     * or a syntax error is caught by runCatching and yields null. The result is the URI's ASCII
     * form, with non-ASCII characters percent-encoded.
     */
    private fun safeHttpUrl(value: String): String? = runCatching {
        URI(value).also { uri ->
            require(uri.scheme.equals("http", ignoreCase = true) ||
                uri.scheme.equals("https", ignoreCase = true))
        }.toASCIIString()
    }.getOrNull()

    /**
     * Works on the value after trimming it and turning backslashes into slashes. Example:
     * "/sdcard/Download/a.pdf" passes, while "/storage/emulated/0/Android/data/x/f" is rejected by
     * the case-insensitive check below.
     */
    private fun safeSharedFilePath(value: String): String? {
        val path = value.trim().replace('\\', '/')
        if (path.length !in 4..1_000) return null
        if (!path.startsWith("/storage/") && !path.startsWith("/sdcard/")) return null
        // Rejects a parent-directory segment in the middle or at the end. Without this, a path
        // such as /sdcard/.. would leave the prefix it was checked against.
        if (path.contains("/../") || path.endsWith("/..")) return null
        val lower = path.lowercase(Locale.ROOT)
        if (lower.contains("/android/data/") || lower.contains("/android/obb/")) {
            return null
        }
        return path
    }

    private fun unescape(value: String): String {
        val output = StringBuilder(value.length)
        var index = 0
        while (index < value.length) {
            val character = value[index++]
            if (character != '\\' || index >= value.length) {
                output.append(character)
                continue
            }
            when (val escaped = value[index++]) {
                '"', '\\', '/' -> output.append(escaped)
                'b' -> output.append('\b')
                'f' -> output.append('\u000C')
                'n' -> output.append('\n')
                'r' -> output.append('\r')
                't' -> output.append('\t')
                'u' -> {
                    if (index + 4 > value.length) return ""
                    output.append(
                        value.substring(index, index + 4).toIntOrNull(16)?.toChar()
                            ?: return ""
                    )
                    // Skips the four hex digits just read; index already points past the u.
                    index += 4
                }
                else -> return ""
            }
        }
        return output.toString()
    }

    /**
     * Returns the trimmed tool, arg1, arg2 and arg3, or null. JSON candidates are tried first, and
     * the first one with a non-blank tool wins; missing arg keys become empty strings and extra
     * keys are ignored. FIXED_ENVELOPE is searched only when no candidate qualifies.
     */
    private fun envelopeValues(output: String): List<String>? {
        envelopeCandidates(output).forEach { candidate ->
            val json = runCatching { JSONObject(candidate) }.getOrNull() ?: return@forEach
            val tool = json.stringOrEmpty("tool").trim()
            if (tool.isNotBlank()) {
                return listOf(
                    tool,
                    json.stringOrEmpty("arg1").trim(),
                    json.stringOrEmpty("arg2").trim(),
                    json.stringOrEmpty("arg3").trim()
                )
            }
        }

        // Uses find rather than matches, so text around the object is tolerated. All four keys
        // must still be present and in order.
        val match = FIXED_ENVELOPE.find(output.trim()) ?: return null
        return (1..4).map { unescape(match.groupValues[it]).trim() }
    }

    /**
     * The candidates are the whole trimmed reply and, when braces are present, the span from the
     * first { to the last }. A reply such as "Sure: {...}" therefore still parses through the
     * second candidate.
     */
    private fun envelopeCandidates(output: String): List<String> {
        val trimmed = output.trim()
        val candidates = mutableListOf(trimmed)
        val start = trimmed.indexOf('{')
        val end = trimmed.lastIndexOf('}')
        if (start >= 0 && end > start) candidates += trimmed.substring(start, end + 1)
        return candidates
    }

    /**
     * A missing key or JSON null gives an empty string. Numbers and booleans become their text, so
     * a numeric hour 7 reads as "7", while 7.5 reads as "7.5" and later fails toIntOrNull. Objects
     * and arrays are dropped.
     */
    private fun JSONObject.stringOrEmpty(key: String): String = when (val value = opt(key)) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> ""
    }

    /**
     * Required names for the native schema. set_alarm and set_timer leave their label optional,
     * and each tool in the grouped case requires all of its slots. compose_sms and compose_email
     * reach else and require nothing; parseModelOutput also accepts both with blank fields.
     */
    private fun requiredArguments(tool: String): List<String> = when (tool) {
        "dial" -> listOf("phone")
        "open_url" -> listOf("url")
        "set_alarm" -> listOf("hour", "minute")
        "set_timer" -> listOf("seconds")
        "calendar_event" -> listOf("start_iso", "title")
        "open_settings" -> listOf("destination")
        "share_text",
        "amap_navigation",
        "amap_search",
        "open_local_file",
        "search_local_files",
        "share_local_file",
        "web_search" -> definitions.first { it.name == tool }.argumentSlots
        else -> emptyList()
    }

    /**
     * Chinese function descriptions for the native schema. Unlike the English descriptions in
     * definitions, they include routing hints such as when to call clarify. An unknown name falls
     * back to the name itself.
     */
    private fun toolDescription(tool: String): String = when (tool) {
        "set_alarm" -> "创建系统闹钟。适用于‘明早叫我起床’等请求。"
        "set_timer" -> "启动相对时长倒计时或稍后提醒。"
        "calendar_event" -> "创建指定日期和时间的日历日程。"
        "dial" -> "打开拨号页面。号码缺失时应调用 clarify。"
        "compose_sms" -> "起草短信。联系人或内容不明确时应调用 clarify。"
        "compose_email" -> "起草电子邮件。"
        "open_url" -> "打开明确给出的 http 或 https 网页。"
        "web_search" -> "使用浏览器在网上搜索内容。"
        "share_text" -> "打开 Android 分享面板分享一段文字。"
        "open_settings" -> "打开系统设置或 Wi-Fi、蓝牙、定位、通知、应用详情设置。"
        "amap_navigation" -> "使用高德地图导航到目的地。"
        "amap_search" -> "使用高德地图搜索附近地点。"
        "search_local_files" -> "按文件名、主题、类型或时间线索检索手机共享存储。"
        "open_local_file" -> "打开先前文件检索结果中的一个本机文件。路径必须来自真实检索结果。"
        "share_local_file" -> "通过系统分享面板分享先前检索结果中的一个本机文件。"
        else -> tool
    }

    /**
     * Keyed by slot name, so query gets the same text for web_search and search_local_files.
     * destination is the one slot whose text depends on the tool. Slots without an entry, such as
     * label, phone or body, use the slot name as their description.
     */
    private fun argumentDescription(tool: String, slot: String): String = when (slot) {
        "hour" -> "24 小时制小时，0 到 23"
        "minute" -> "分钟，0 到 59"
        "seconds" -> "倒计时总秒数"
        "destination" -> if (tool == "open_settings") {
            "main、wifi、bluetooth、location、notifications 或 app_details"
        } else {
            "目的地名称"
        }
        "query" -> "保留主题、文件类型、时间范围、排序方式或网页搜索关键词"
        "start_iso" -> "本地 ISO 日期时间，例如 2026-08-06T15:00"
        "path" -> "先前文件检索结果返回的完整绝对路径，不得编造"
        else -> slot
    }

}
