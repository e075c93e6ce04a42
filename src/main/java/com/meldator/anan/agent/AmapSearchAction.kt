/*
 * Carries a search keyword as an agent action; each instance gets a random UUID id unless one is
 * given.
 */
package com.meldator.anan.agent

import java.util.UUID

/** 调用高德地图搜索 */
data class AmapSearchAction(
    val keyword: String,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "在高德地图中搜索"
    override val description: String = "搜索附近的：$keyword"
}
