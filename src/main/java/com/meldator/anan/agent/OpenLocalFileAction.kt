package com.meldator.anan.agent

import java.util.UUID

/**
 * Equality includes the random id, so two actions with equal paths still differ.
 * The path is only validated when the action is executed, not when it is built.
 */
data class OpenLocalFileAction(
    val absolutePath: String,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "打开本机文件"
    override val description: String = "使用手机中已安装的兼容应用打开：\n$absolutePath"
}
