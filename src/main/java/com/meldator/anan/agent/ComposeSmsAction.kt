/*
 * Holds an optional phone number and a body for a prefilled text message.
 */
package com.meldator.anan.agent

import java.util.UUID

/**
 * 预填系统短信应用。
 *
 * 最终点发送由用户在短信应用里完成。
 */
data class ComposeSmsAction(
    val phoneNumber: String?,
    val body: String,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "编写短信"
    /**
     * A null number drops the recipient line, and a blank body is replaced by a placeholder.
     */
    override val description: String = buildString {
        if (phoneNumber != null) append("收件人：$phoneNumber\n")
        append("内容：${body.ifBlank { "（空）" }}\n仍需你在短信应用中确认发送。")
    }
}
