package com.meldator.anan.agent

/**
 * The fixed set of settings screens an OpenSettingsAction can target.
 */
enum class SettingsDestination {
    MAIN,
    WIFI,
    BLUETOOTH,
    LOCATION,
    NOTIFICATIONS,
    APP_DETAILS,
}
