package com.meldator.anan.agent

import java.util.UUID

data class OpenSettingsAction(
    val destination: SettingsDestination,
    // Reads through to the enum's label when the caller gives none.
    val destinationLabel: String = destination.label,
    override val id: String = UUID.randomUUID().toString(),
) : AgentAction {
    override val title: String = "打开系统设置"
    /**
     * The caller-supplied label is the whole description; destination itself is not shown.
     */
    override val description: String = destinationLabel
}
