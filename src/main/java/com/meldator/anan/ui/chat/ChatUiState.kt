/*
 * Holds one immutable snapshot of everything the chat screen shows: the conversation and its
 * history, local model loading progress, an agent action awaiting or under way, knowledge folders
 * for retrieval, inference backend and GPU details, model profiles with their connection checks,
 * and one-off info or error text. Two derived properties resolve the active profile and whether it
 * can answer, so the screen reads them instead of combining fields itself.
 */
package com.meldator.anan.ui.chat

import com.meldator.anan.agent.AgentAction
import com.meldator.anan.agent.AgentRunState
import com.meldator.anan.model.ActiveInferenceBackend
import com.meldator.anan.model.InferenceBackendPreference
import com.meldator.anan.model.ModelProfile
import com.meldator.anan.rag.KnowledgeDocument
import com.meldator.anan.rag.KnowledgeFolder
import com.meldator.anan.ui.model.ModelConnectionHealth
import com.meldator.anan.ui.model.UserPreferences

/**
 * Each field has a default, so a bare constructor call gives a usable empty state with quick chat
 * mode and no backend. The nanoTime default for conversationSessionKey is taken only when a new
 * instance is built without that argument; copy passes the current value along, so the key changes
 * only when a caller sets it.
 */
data class ChatUiState(
    val messages: List<UiMessage> = emptyList(),
    val conversations: List<ConversationSummary> = emptyList(),
    val currentConversationId: String? = null,
    val conversationSessionKey: Long = System.nanoTime(),
    val welcomeSuggestions: List<String> = defaultWelcomeSuggestions(),
    val isModelLoading: Boolean = false,
    val isModelReady: Boolean = false,
    val isGenerating: Boolean = false,
    val enableThinking: Boolean = false,
    val chatMode: ChatMode = ChatMode.QUICK,
    val pendingAgentAction: AgentAction? = null,
    val activeAgentAction: AgentAction? = null,
    val agentRunState: AgentRunState? = null,
    val pendingAgentRequest: String? = null,
    val pendingAgentSteps: List<String> = emptyList(),
    val activeAgentSteps: List<String> = emptyList(),
    val knowledgeFolders: List<KnowledgeFolder> = emptyList(),
    val knowledgeDocuments: List<KnowledgeDocument> = emptyList(),
    val selectedRagFolderId: String? = null,
    val isRagIndexing: Boolean = false,
    val modelLoadProgress: Float = 0f,
    val modelLoadStatus: String = "正在准备本地模型",
    val modelLoadHint: String = "加载期间仍可浏览历史对话和设置",
    val backendPreference: InferenceBackendPreference = InferenceBackendPreference.AUTO,
    val activeBackend: ActiveInferenceBackend = ActiveInferenceBackend.NONE,
    val gpuAvailable: Boolean = false,
    val gpuDescription: String = "",
    val modelProfiles: List<ModelProfile> = listOf(ModelProfile.LOCAL),
    val activeModelProfileId: String = "local-minicpm5-1b",
    val testingModelProfileId: String? = null,
    val isTestingAllModels: Boolean = false,
    val modelConnectionHealth: Map<String, ModelConnectionHealth> = emptyMap(),
    val modelConnectionStatus: String? = null,
    val userPreferences: UserPreferences = UserPreferences(),
    val infoMessage: String? = null,
    val error: String? = null
) {
    // Falls back to the local profile when the active id is not in the list.
    val activeModelProfile: ModelProfile
        get() = modelProfiles.firstOrNull { it.id == activeModelProfileId } ?: ModelProfile.LOCAL

    // Remote profiles need no local model to be loaded.
    val isActiveModelReady: Boolean
        get() = !activeModelProfile.isLocal || isModelReady
}
