/*
 * Holds an optional recipient, a subject and a body for a prefilled email, summarised in the
 * description.
 */
package com.meldator.anan.agent

import java.util.UUID

/**
 * 通过系统邮件应用预填邮件。
 *
 * 注意：只负责“预填”，最终点发送由用户完成。
 */
data class ComposeEmailAction(
    val address: String?,
    val subject: String,
    val body: String,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "编写邮件"
    /**
     * A null recipient and a blank subject leave out their lines, and a blank body shows a
     * placeholder instead.
     */
    override val description: String = buildString {
        if (address != null) append("收件人：$address\n")
        if (subject.isNotBlank()) append("主题：$subject\n")
        append("内容：${body.ifBlank { "（空）" }}\n")
        append("仍需你在邮件应用中确认发送。")
    }
}
