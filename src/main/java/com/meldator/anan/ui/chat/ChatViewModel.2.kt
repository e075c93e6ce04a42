package com.meldator.anan.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldator.anan.model.ModelProfile
import com.meldator.anan.model.ModelProfileStore
import com.meldator.anan.model.OpenAiCompatibleClient
import com.meldator.anan.rag.RagRepository
import com.meldator.anan.ui.model.ModelConnectionHealth
import com.meldator.anan.ui.model.UserPreferencesStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicLong

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(ChatUiState())
    private val modelProfileStore = ModelProfileStore(application)
    private val userPreferencesStore = UserPreferencesStore(application)
    private val ragRepository = RagRepository(application)
    private val conversationStore = ConversationStore(application)
    private var storedConversations: List<StoredConversation> = conversationStore.load()
    private val externalModelClient = OpenAiCompatibleClient()
    private val conversationStoreMutex = Mutex()

    // Incremented per save request; only a newer revision than the last written one reaches disk.
    private val conversationStoreRevision = AtomicLong()
    /**
     * Read and written only while holding conversationStoreMutex.
     */
    private var writtenConversationStoreRevision = 0L

    fun saveExternalModel(profile: ModelProfile, apiKey: String): Boolean {
        // Any exception is reported in the UI state and returns false instead of being thrown.
        return runCatching {
            val previous = _uiState.value.modelProfiles.firstOrNull { it.id == profile.id && !it.isLocal }
            // A blank key keeps the key already stored for this profile.
            val keyToStore = if (apiKey.isBlank()) {
                previous?.let { modelProfileStore.apiKey(it.id) }.orEmpty()
            } else {
                apiKey
            }
            modelProfileStore.saveExternal(profile, keyToStore)
            // Connection health goes back to untested because the endpoint or key may have
            // changed.
            userPreferencesStore.setConnectionHealth(profile.id, ModelConnectionHealth.UNTESTED)
            refreshModelProfiles(preferredId = profile.id)
            _uiState.update { it.copy(statusMessage = "已保存 ${profile.displayName}", lastError = null) }
        }.onFailure { throwable ->
            val message = throwable.message ?: "模型配置保存失败"
            _uiState.update { it.copy(lastError = message, statusMessage = message) }
        }.isSuccess
    }

    fun deleteExternalModel(profileId: String) {
        val profile = _uiState.value.modelProfiles.firstOrNull { it.id == profileId } ?: return
        // Local profiles are never deleted, and nothing is deleted while a reply is being
        // generated.
        if (profile.isLocal || _uiState.value.isGenerating) {
            return
        }
        modelProfileStore.deleteExternal(profileId)
        userPreferencesStore.removeConnectionHealth(profileId)
        refreshModelProfiles()
        _uiState.update { it.copy(statusMessage = "已删除 ${profile.displayName}") }
    }

    fun testExternalModel(profileId: String) {
        val profile = _uiState.value.modelProfiles.firstOrNull { it.id == profileId }?.takeUnless { it.isLocal } ?: return
        // Any test in progress blocks this, including a test-all run, since that also sets
        // testingModelProfileId.
        if (_uiState.value.testingModelProfileId != null) {
            return
        }
        // State is set before the launch, so a second call made right away already sees the guard.
        _uiState.update {
            it.copy(
                testingModelProfileId = profile.id,
                statusMessage = "正在测试连接…",
                lastError = null,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                externalModelClient.testConnection(profile, modelProfileStore.apiKey(profile.id))
            }
            withContext(Dispatchers.Main) {
                _uiState.update { it.copy(testingModelProfileId = null) }
                userPreferencesStore.setConnectionHealth(
                    profile.id,
                    if (result.isSuccess) {
                        ModelConnectionHealth.OK
                    } else {
                        ModelConnectionHealth.FAILED
                    },
                )
                refreshModelProfiles()
                result.onSuccess { message ->
                    _uiState.update {
                        it.copy(
                            statusMessage = "${profile.displayName}：$message",
                            lastError = null,
                        )
                    }
                }.onFailure { throwable ->
                    val message = throwable.message ?: "模型 API 测试失败"
                    _uiState.update {
                        it.copy(
                            lastError = message,
                            statusMessage = message,
                        )
                    }
                }
            }
        }
    }

    fun testAllExternalModels() {
        val externalProfiles = _uiState.value.modelProfiles.filterNot { it.isLocal }
        // Re-entry guard. The flag is set synchronously below, before the coroutine starts.
        if (externalProfiles.isEmpty() || _uiState.value.isTestingAllModels) {
            return
        }
        _uiState.update {
            it.copy(
                isTestingAllModels = true,
                testingModelProfileId = externalProfiles.first().id,
                statusMessage = "正在测试 1/${externalProfiles.size}…",
                lastError = null,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Profiles are tested one at a time, in the order captured when the run started.
            for ((index, profile) in externalProfiles.withIndex()) {
                withContext(Dispatchers.Main) {
                    _uiState.update {
                        it.copy(
                            testingModelProfileId = profile.id,
                            statusMessage = "正在测试 ${index + 1}/${externalProfiles.size}…",
                        )
                    }
                }
                val result = runCatching {
                    externalModelClient.testConnection(profile, modelProfileStore.apiKey(profile.id))
                }
                withContext(Dispatchers.Main) {
                    userPreferencesStore.setConnectionHealth(
                        profile.id,
                        if (result.isSuccess) {
                            ModelConnectionHealth.OK
                        } else {
                            ModelConnectionHealth.FAILED
                        },
                    )
                    // Refreshes after each profile so its health shows before the next test
                    // finishes.
                    refreshModelProfiles()
                }
            }
            withContext(Dispatchers.Main) {
                refreshModelProfiles()
                _uiState.update {
                    it.copy(
                        isTestingAllModels = false,
                        testingModelProfileId = null,
                        statusMessage = "已测试 ${externalProfiles.size} 个点子投放端",
                        lastError = null,
                    )
                }
            }
        }
    }

    private fun refreshKnowledgeState() {
        val snapshot = ragRepository.currentSnapshot()
        _uiState.update {
            it.copy(
                knowledgeFolders = snapshot.folders.sortedByDescending { folder -> folder.createdAt },
                knowledgeDocuments = snapshot.documents.sortedByDescending { doc -> doc.createdAt },
                // Drop the selection when its folder no longer exists.
                selectedRagFolderId = it.selectedRagFolderId?.takeIf { selected ->
                    snapshot.folders.any { folder -> folder.id == selected }
                },
            )
        }
    }

    private fun restoreConversations() {
        // Reloads from disk and clears the active conversation, so the chat opens empty.
        storedConversations = conversationStore.load()
        _uiState.update {
            it.copy(
                messages = emptyList(),
                conversations = conversationSummaries(),
                activeConversationId = null,
                welcomeSuggestions = buildWelcomeSuggestions(),
            )
        }
    }

    // Up to two earlier user prompts, topped up from the creative pool; falls back to the defaults.
    private fun buildWelcomeSuggestions(): List<String> =
        (
            storedConversations
                .asSequence()
                .mapNotNull { conversationFirstUserMessage(it) }
                .map(::normalizeSuggestion)
                .filter(::isSuggestionLength)
                .distinct()
                .shuffled()
                .take(2)
                .toList() + creativeSuggestionPool.shuffled()
            )
            .distinct()
            .take(3)
            .let { suggestions ->
                if (suggestions.size == 3) suggestions else defaultWelcomeSuggestions()
            }

    /**
     * Null when the conversation has no user message, so mapNotNull skips it.
     */
    private fun conversationFirstUserMessage(conversation: StoredConversation): String? =
        conversation.messages.firstOrNull { it.role == "user" }?.content

    private fun normalizeSuggestion(raw: String): String = raw.replace("\n", " ").trim()

    /**
     * Inclusive range, checked after normalizing: 4 and 32 characters pass, 3 and 33 don't.
     */
    private fun isSuggestionLength(value: String): Boolean = value.length in 4..32

    private fun conversationSummaries(): List<ConversationSummary> =
        storedConversations.map {
            ConversationSummary(
                id = it.id,
                title = it.title,
                updatedAt = it.updatedAt,
            )
        }

    private fun persistConversations() {
        // Captures the list as it is now; later reassignments of storedConversations don't change
        // what this save writes.
        val snapshot = storedConversations
        // The revision is taken on the caller's thread, before the launch, so it follows call
        // order even when the IO coroutines run in a different order.
        val revision = conversationStoreRevision.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            conversationStoreMutex.withLock {
                // Skips a write when a newer snapshot already reached disk. If saves 1 and 2 are
                // queued and 2 runs first, it writes and records 2, and save 1 is then dropped.
                if (revision > writtenConversationStoreRevision) {
                    conversationStore.save(snapshot)
                    writtenConversationStoreRevision = revision
                }
            }
        }
    }

    companion object
}
