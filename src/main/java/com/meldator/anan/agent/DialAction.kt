/*
 * Holds a phone number to dial as an agent action, with a random UUID id by default.
 */
package com.meldator.anan.agent

import java.util.UUID

/** 拨打电话，由用户确认后跳转到系统拨号页 */
data class DialAction(
    val phoneNumber: String,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "打开拨号页面"
    override val description: String = "号码：$phoneNumber\n仍需你在拨号页面确认呼叫。"
}
