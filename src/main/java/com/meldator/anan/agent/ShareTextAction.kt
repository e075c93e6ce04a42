/*
 * Agent action carrying text to share; the text doubles as its description.
 */
package com.meldator.anan.agent

import java.util.UUID

data class ShareTextAction(
    val text: String,
    override val id: String = UUID.randomUUID().toString()
) : AgentAction {
    override val title = "分享文字"
    override val description = text
}
