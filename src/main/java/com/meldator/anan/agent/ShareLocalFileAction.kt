/*
 * Agent action holding an absolute file path, described to the user as sharing it through the
 * Android share sheet.
 */
package com.meldator.anan.agent

import java.util.UUID

data class ShareLocalFileAction(
    val absolutePath: String,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "分享本机文件"
    override val description: String = "通过 Android 分享面板分享：\n$absolutePath"
}
