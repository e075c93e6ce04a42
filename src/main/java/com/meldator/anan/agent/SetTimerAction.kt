/*
 * Agent action for a countdown timer whose description spells out the duration in hours, minutes
 * and seconds.
 */
package com.meldator.anan.agent

import java.util.UUID

data class SetTimerAction(
    val durationSeconds: Int,
    val label: String?,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "启动倒计时"
    override val description: String = buildString {
        val hours = durationSeconds / 3600
        val minutes = (durationSeconds % 3600) / 60
        val seconds = durationSeconds % 60
        append("时长：")
        if (hours > 0) append("${hours}小时")
        if (minutes > 0) append("${minutes}分钟")
        // Zero units are left out, so 3605 seconds reads as 1 hour 5 seconds; a zero duration
        // still shows 0 seconds.
        if (seconds > 0 || durationSeconds == 0) append("${seconds}秒")
        append("\n标签：")
        append(label.orEmpty().ifBlank { "Anan 提醒" })
    }
}
