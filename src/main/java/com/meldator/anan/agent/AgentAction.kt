package com.meldator.anan.agent

/**
 * Every action the executor can run. Because the interface is sealed, the executor's when
 * expression must cover each subtype, so a new action fails to compile until it is handled there.
 */
sealed interface AgentAction {
    val id: String
    val title: String
    val description: String
}

data class SetAlarmAction(
    override val id: String,
    val hour: Int,
    val minute: Int,
    val label: String?,
) : AgentAction {
    /**
     * Title and description are fixed when the object is built. For example, hour 7 and minute 5
     * give "07:05".
     */
    override val title: String = "创建系统闹钟"
    override val description: String =
        "将在 %02d:%02d 创建一个带震动提醒的闹钟。".format(hour, minute)
}

data class SetTimerAction(
    override val id: String,
    val durationSeconds: Int,
    val label: String?,
) : AgentAction {
    override val title: String = "创建系统定时器"
    /**
     * Splits the duration into minutes and seconds. For example, 125 seconds reads as 2 minutes 5
     * seconds.
     */
    override val description: String =
        "将让系统时钟开始 ${durationSeconds / 60} 分 ${durationSeconds % 60} 秒的倒计时。"
}

data class CalendarEventAction(
    override val id: String,
    val eventTitle: String,
    val startMillis: Long,
    val endMillis: Long,
) : AgentAction {
    override val title: String = "添加日历日程"
    override val description: String = "打开可编辑的日历日程表单：$eventTitle"
}

data class DialAction(
    override val id: String,
    val phoneNumber: String,
) : AgentAction {
    override val title: String = "打开拨号页面"
    override val description: String = "仅填入号码，不会立刻拨打。"
}

data class ComposeSmsAction(
    override val id: String,
    val phoneNumber: String?,
    val body: String,
) : AgentAction {
    override val title: String = "打开短信草稿"
    override val description: String = "在短信应用中预填内容，最终由你点击发送。"
}

data class ComposeEmailAction(
    override val id: String,
    val address: String?,
    val subject: String,
    val body: String,
) : AgentAction {
    override val title: String = "打开邮件草稿"
    override val description: String = "在邮件应用中预填主题和正文，最终由你点击发送。"
}

data class OpenUrlAction(
    override val id: String,
    val url: String,
) : AgentAction {
    override val title: String = "打开网页"
    override val description: String = "将用浏览器打开：$url"
}

data class WebSearchAction(
    override val id: String,
    val query: String,
) : AgentAction {
    override val title: String = "网页搜索"
    override val description: String = "将搜索信息并交给你决定阅读哪些结果。"
}

data class AmapNavigationAction(
    override val id: String,
    val destination: String,
) : AgentAction {
    override val title: String = "打开高德导航"
    override val description: String = "将调用高德地图搜索目的地，请在手机上确认路线发起导航。"
}

data class AmapSearchAction(
    override val id: String,
    val keyword: String,
) : AgentAction {
    override val title: String = "搜索高德地点"
    override val description: String = "将调用高德地图搜索“${keyword}”。"
}

data class ShareTextAction(
    override val id: String,
    val text: String,
) : AgentAction {
    override val title: String = "分享文本"
    override val description: String = "将打开系统分享面板，最终由你选择目标应用。"
}

/**
 * The label appears both in the action's description and in the executor's success message.
 */
enum class SettingsDestination(val label: String) {
    MAIN("系统设置"),
    WIFI("Wi-Fi 设置"),
    BLUETOOTH("蓝牙设置"),
    LOCATION("位置设置"),
    NOTIFICATIONS("通知设置"),
    APP_DETAILS("应用信息页")
}

data class OpenSettingsAction(
    override val id: String,
    val destination: SettingsDestination,
) : AgentAction {
    /**
     * Reads through to the enum so the label always matches the destination.
     */
    val destinationLabel: String
        get() = destination.label
    override val title: String = "打开设置页面"
    override val description: String = "将打开${destination.label}，具体修改由你在系统页面确认。"
}

data class SearchLocalFilesAction(
    override val id: String,
    val keywords: List<String>,
) : AgentAction {
    override val title: String = "检索本地文件"
    /**
     * Keywords are joined with " / ". An empty list gives empty quotes.
     */
    override val description: String = "将本地检索“${keywords.joinToString(" / ")}”，只显示你主动选择的文件。"
}

/**
 * The path is only validated when the action is executed, not when it is built.
 */
data class OpenLocalFileAction(
    override val id: String,
    val absolutePath: String,
) : AgentAction {
    override val title: String = "打开本机文件"
    override val description: String = "将通过 Android FileProvider 临时授权，用兼容应用打开这个文件。"
}

data class ShareLocalFileAction(
    override val id: String,
    val absolutePath: String,
) : AgentAction {
    override val title: String = "分享本机文件"
    override val description: String = "将打开系统分享面板，最终由你选择接收应用。"
}
