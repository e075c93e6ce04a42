/*
 * Holds an event title with start and end times in milliseconds; the description shows only the
 * title.
 */
package com.meldator.anan.agent

import java.util.UUID

/** 向系统日历插入一个日程事件 */
data class CalendarEventAction(
    val eventTitle: String,
    val startMillis: Long,
    val endMillis: Long,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "创建日历日程"
    override val description: String = eventTitle
}
