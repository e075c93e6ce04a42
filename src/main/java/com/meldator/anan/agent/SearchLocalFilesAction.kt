/*
 * Agent action carrying a free-text local file search query, shown inside a fixed explanatory
 * description.
 */
package com.meldator.anan.agent

import java.util.UUID

data class SearchLocalFilesAction(
    val query: String,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "检索手机文件"
    override val description: String =
        "根据主题、文件类型、时间范围和排序要求检索手机共享存储：\n$query\n" +
            "首次使用需要授予“所有文件访问权限”。搜索只在本机进行，不会上传文件信息。"
}
