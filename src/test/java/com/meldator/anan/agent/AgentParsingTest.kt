/*
 * Tests how AgentToolCatalog turns a model's JSON tool envelope, or a native function call, into
 * typed actions, and how it rejects unsafe or malformed arguments. It also tests how
 * AgentRequestPlanner and AgentClarificationParser handle commands that lack details. envelope
 * builds the JSON from a tool name and three positional arguments, and parse runs it through
 * parseModelOutput in a fixed zone. Actions are compared by their signatures, which are strings of
 * the tool name and its normalised arguments.
 */
package com.meldator.anan.agent

import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AgentParsingTest {
    /**
     * A fixed zone makes a local calendar time convert to the same epoch milliseconds on any
     * machine running the test.
     */
    private val zone = ZoneId.of("Asia/Shanghai")

    private fun envelope(tool: String, arg1: String = "", arg2: String = "", arg3: String = "") =
        JSONObject().put("tool", tool).put("arg1", arg1).put("arg2", arg2).put("arg3", arg3).toString()

    private fun parse(tool: String, arg1: String = "", arg2: String = "", arg3: String = "") =
        AgentToolCatalog.parseModelOutput(envelope(tool, arg1, arg2, arg3), zone)

    @Test
    fun toolEnvelopeBecomesEachActionFamily() {
        // The calendar signature stores the start in epoch milliseconds, not as the original text,
        // so the expected value is computed the same way.
        val start = LocalDateTime.parse("2026-08-02T15:00").atZone(zone).toInstant().toEpochMilli()
        // The signatures show how arguments are normalised: dial strips dashes and spaces from the
        // number, and local file paths are lowercased.
        val expected = mapOf(
            parse("set_alarm", "7", "30", "起床") to "set_alarm:7:30:起床",
            parse("set_timer", "1800", "收衣服") to "set_timer:1800:收衣服",
            parse("calendar_event", "2026-08-02T15:00", "项目周会") to "calendar_event:$start:项目周会",
            parse("dial", "138-0000 0000") to "dial:13800000000",
            parse("compose_sms", "13800000000", "我晚点到") to "compose_sms:13800000000:我晚点到",
            parse("compose_email", "wang@example.com", "周报", "本周进度见附件") to
                "compose_email:wang@example.com:周报:本周进度见附件",
            parse("open_url", "https://www.example.com/news") to "open_url:https://www.example.com/news",
            parse("web_search", "杭州明天天气") to "web_search:杭州明天天气",
            parse("amap_navigation", "首都机场") to "amap_navigation:首都机场",
            parse("amap_search", "咖啡店") to "amap_search:咖啡店",
            parse("share_text", "明天上午十点见") to "share_text:明天上午十点见",
            parse("open_settings", "wifi") to "open_settings:wifi",
            parse("search_local_files", "年终总结 ppt") to "search_local_files:年终总结 ppt",
            parse("open_local_file", "/storage/emulated/0/Download/合同.pdf") to
                "open_local_file:/storage/emulated/0/download/合同.pdf",
            parse("share_local_file", "/sdcard/Documents/简历.docx") to "share_local_file:/sdcard/documents/简历.docx",
        )
        expected.forEach { (action, signature) -> assertEquals(signature, AgentToolCatalog.signatureFor(action!!)) }

        val calendar = parse("calendar_event", "2026-08-02T15:00", "项目周会") as CalendarEventAction
        // When no end is given, a calendar event lasts one hour, which is 3,600,000 ms.
        assertEquals(3_600_000L, calendar.endMillis - calendar.startMillis)
        // A native function call maps named arguments onto the same slots; a missing label gets the default.
        val alarm = (AgentToolCatalog.parseNativeToolCall("set_alarm", """{"hour":7,"minute":5}""") as AgentRouteDecision.Action)
            .action as SetAlarmAction
        assertEquals(listOf(7, 5, "Anan 提醒"), listOf(alarm.hour, alarm.minute, alarm.label))
        // The description pads hour and minute to two digits, so 7 and 5 show as 07:05.
        assertTrue(alarm.description.contains("07:05"))
        val settings = parse("open_settings", "notifications") as OpenSettingsAction
        assertEquals(SettingsDestination.NOTIFICATIONS to "Anan 通知设置", settings.destination to settings.destinationLabel)
    }

    @Test
    fun unsafeOrMalformedToolArgumentsGiveNoAction() {
        // Each of these must produce null: minute 60, a zero-length timer, a date that is not ISO,
        // a number that is too short, an invalid email, non-http URL schemes, paths outside shared
        // storage or climbing out with '..', an unknown settings page, an unknown tool, and plain
        // prose.
        listOf(
            envelope("set_alarm", "7", "60"),
            envelope("set_timer", "0"),
            envelope("calendar_event", "明天下午三点", "开会"),
            envelope("dial", "12"),
            envelope("compose_email", "not-an-address", "主题", "正文"),
            envelope("open_url", "javascript:alert(1)"),
            envelope("open_url", "ftp://example.com/a"),
            envelope("open_local_file", "/data/data/com.meldator.anan/files/a.txt"),
            envelope("open_local_file", "/storage/emulated/0/Download/../../../data/a.txt"),
            envelope("share_local_file", "/sdcard/Android/data/com.tencent.mm/files/a.pdf"),
            envelope("open_settings", "developer"),
            envelope("delete_files", "/sdcard"),
            "我觉得应该打开蓝牙",
        ).forEach { assertNull(it, AgentToolCatalog.parseModelOutput(it, zone)) }

        assertEquals(AgentRouteDecision.Clarify("几点叫醒你？"), AgentToolCatalog.parseModelDecision(envelope("clarify", "几点叫醒你？")))
        assertEquals(AgentRouteDecision.Final("已完成"), AgentToolCatalog.parseModelDecision(envelope("final", "已完成")))
        // A clarify with blank text counts as no tool call, not as an empty question.
        assertEquals(AgentRouteDecision.NoTool, AgentToolCatalog.parseModelDecision(envelope("clarify", " ")))
        // An envelope wrapped in prose is still found.
        val wrapped = AgentToolCatalog.parseModelDecision("Output: ${envelope("amap_search", "加油站")} 完成")
        assertEquals("amap_search:加油站", AgentToolCatalog.signatureFor((wrapped as AgentRouteDecision.Action).action))
    }

    @Test
    fun commandMissingADetailGetsAClarificationQuestion() {
        mapOf(
            "帮我发个短信" to "你想把短信发给哪个号码，内容是什么？",
            "给13800000000发短信" to "短信内容是什么？",
            "发邮件告诉他明天开会" to "收件邮箱是什么？",
            "帮我打电话给老王" to "请提供要拨打的电话号码。目前我还不能直接读取联系人姓名。",
            "明早别让我睡过头" to "闹钟要设置在几点？也可以顺便告诉我标签。",
            "帮我导航" to "你想导航到哪里？",
            "帮我找一下文件" to "你记得文件名、主题或文件类型吗？例如“年终总结 PPT”。",
        ).forEach { (command, question) ->
            val plan = AgentRequestPlanner.plan(command)
            // The command doubles as the assertion message.
            assertEquals(command, question, plan.clarification)
            assertNull(plan.action)
            // Every incomplete command yields the same three planning steps and no action.
            assertEquals(listOf("识别操作意图", "检查执行所需信息", "等待用户补充"), plan.steps)
        }
        // The user's supplement completes the SMS, so no further question is asked.
        assertNull(AgentClarificationParser.clarificationFor("帮我发个短信\n用户补充：13800000000\n用户补充：我晚点到"))
        assertEquals(
            "给13800000000发短信，内容是我晚点到",
            AgentClarificationParser.resolvedCommand("帮我发个短信\n用户补充：13800000000\n用户补充：我晚点到")
        )
    }
}
