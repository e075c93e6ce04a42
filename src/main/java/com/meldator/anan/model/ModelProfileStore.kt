package com.meldator.anan.model

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the external model profiles, their API keys and the active model id in SharedPreferences,
 * so they survive a restart. The bundled local profile is never stored; loadProfiles puts it first.
 */
class ModelProfileStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun loadProfiles(): List<ModelProfile> = listOf(ModelProfile.LOCAL) + loadExternal()

    fun activeModelId(): String = preferences.getString(ACTIVE_MODEL_ID, null) ?: ModelProfile.LOCAL_ID

    fun setActiveModelId(id: String) {
        preferences.edit().putString(ACTIVE_MODEL_ID, id).apply()
    }

    fun apiKey(profileId: String): String = preferences.getString(API_KEY_PREFIX + profileId, null).orEmpty()

    /** Replaces a stored profile with the same id in place, or appends a new one. */
    fun saveExternal(profile: ModelProfile, apiKey: String) {
        val profiles = loadExternal().toMutableList()
        val index = profiles.indexOfFirst { it.id == profile.id }
        if (index >= 0) profiles[index] = profile else profiles += profile
        preferences.edit()
            .putString(PROFILES, JSONArray(profiles.map(::toJson)).toString())
            .putString(API_KEY_PREFIX + profile.id, apiKey)
            .apply()
    }

    fun deleteExternal(profileId: String) {
        val profiles = loadExternal().filterNot { it.id == profileId }
        preferences.edit()
            .putString(PROFILES, JSONArray(profiles.map(::toJson)).toString())
            .remove(API_KEY_PREFIX + profileId)
            .apply()
    }

    private fun loadExternal(): List<ModelProfile> {
        val array = JSONArray(preferences.getString(PROFILES, null) ?: "[]")
        return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }

    private fun toJson(profile: ModelProfile): JSONObject = JSONObject()
        .put("id", profile.id)
        .put("displayName", profile.displayName)
        .put("baseUrl", profile.baseUrl)
        .put("modelId", profile.modelId)
        .put("supportsTools", profile.supportsTools)
        .put("vendor", profile.vendor.name)
        .put("endpointPath", profile.endpointPath)
        .put("authMode", profile.authMode.name)
        .put("authHeaderName", profile.authHeaderName)
        .put("reasoningFieldMode", profile.reasoningFieldMode.name)
        .put("streamingMode", profile.streamingMode.name)
        .put("agentMode", profile.agentMode.name)
        .put("enabled", profile.enabled)
        .putOpt("contextWindowTokens", profile.contextWindowTokens)
        .putOpt("reserveOutputTokens", profile.reserveOutputTokens)

    private fun fromJson(json: JSONObject): ModelProfile = ModelProfile(
        id = json.getString("id"),
        displayName = json.getString("displayName"),
        providerKind = ModelProviderKind.OPENAI_COMPATIBLE,
        baseUrl = json.getString("baseUrl"),
        modelId = json.getString("modelId"),
        supportsTools = json.getBoolean("supportsTools"),
        vendor = ModelVendor.valueOf(json.getString("vendor")),
        endpointPath = json.getString("endpointPath"),
        authMode = ApiAuthMode.valueOf(json.getString("authMode")),
        authHeaderName = json.getString("authHeaderName"),
        reasoningFieldMode = ReasoningFieldMode.valueOf(json.getString("reasoningFieldMode")),
        streamingMode = StreamingMode.valueOf(json.getString("streamingMode")),
        agentMode = AgentCompatibilityMode.valueOf(json.getString("agentMode")),
        enabled = json.getBoolean("enabled"),
        contextWindowTokens = if (json.has("contextWindowTokens")) json.getInt("contextWindowTokens") else null,
        reserveOutputTokens = if (json.has("reserveOutputTokens")) json.getInt("reserveOutputTokens") else null
    )

    private companion object {
        const val PREFS = "model_profiles"
        const val PROFILES = "external_profiles"
        const val ACTIVE_MODEL_ID = "active_model_id"
        const val API_KEY_PREFIX = "api_key_"
    }
}
