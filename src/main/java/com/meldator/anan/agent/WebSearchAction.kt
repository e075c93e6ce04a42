/*
 * Agent action for a browser web search; its description embeds the query.
 */
package com.meldator.anan.agent

import java.util.UUID

data class WebSearchAction(
    val query: String,
    override val id: String = UUID.randomUUID().toString()
) : AgentAction {
    override val title = "搜索网页"
    override val description = "使用浏览器搜索：$query"
}
