/*
 * Agent action carrying a URL to open; the URL itself is its description.
 */
package com.meldator.anan.agent

import java.util.UUID

data class OpenUrlAction(
    val url: String,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "打开网页"
    override val description: String = url
}
