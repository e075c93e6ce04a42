/*
 * Agent action for a system alarm at a given hour and minute, with an optional label.
 */
package com.meldator.anan.agent

import java.util.UUID

data class SetAlarmAction(
    val hour: Int,
    val minute: Int,
    val label: String?,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "创建系统闹钟"
    override val description: String = buildString {
        append("在手机时钟中创建下一个 ")
        append("%02d:%02d".format(hour, minute))
        append(" 的闹钟\n标签：")
        // A null or blank label falls back to the default reminder text.
        append(label.orEmpty().ifBlank { "Anan 提醒" })
    }
}
