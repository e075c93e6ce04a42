package com.meldator.anan.model

enum class ApiAuthMode {
    BEARER,          // Authorization: Bearer <key>
    API_KEY_HEADER,
    CUSTOM_HEADER,
    NONE             // 无需认证
}
