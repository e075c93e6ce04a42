/*
 * Holds a destination to navigate to as an agent action; the title and description are set once
 * the object is built.
 */
package com.meldator.anan.agent

import java.util.UUID

/** 调用高德地图进入导航 */
data class AmapNavigationAction(
    val destination: String,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "使用高德地图导航"
    override val description: String = "目的地：$destination\n高德会让你选择准确地点后开始导航。"
}
