/*
 * Risk categories that a tool definition can be tagged with.
 */
package com.meldator.anan.agent

enum class AgentToolRisk {
    READ_ONLY,
    OPENS_EXTERNAL_APP,
    CREATES_OR_SHARES_DATA,
    SPECIAL_PERMISSION
}
