package com.meldator.anan.agent

/**
 * The fixed set of settings screens an OpenSettingsAction can target.
 * The label appears both in the action's description and in the executor's success message.
 */
enum class SettingsDestination(val label: String) {
    MAIN("系统设置"),
    WIFI("Wi-Fi 设置"),
    BLUETOOTH("蓝牙设置"),
    LOCATION("位置设置"),
    NOTIFICATIONS("通知设置"),
    APP_DETAILS("应用信息页")
}
