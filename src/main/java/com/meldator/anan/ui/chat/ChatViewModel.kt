/*
 * Runs the chat screen. One AndroidViewModel keeps all UI data in a single ChatUiState StateFlow,
 * and public actions change it through copy-based updates that the UI observes. A sent message
 * either goes to the agent planner and tool router, or gets a streaming assistant placeholder.
 * That placeholder is then filled by the bundled local llama model or by an OpenAI-compatible
 * external profile, and a watchdog stops replies that stall. Tokens are written to the placeholder
 * by id while it is marked isStreaming; finalising clears the flag, records usage and saves the
 * conversation. Agent tools move from pending (waiting for confirmation) to active (executing),
 * and each result feeds an AgentRunState loop until it completes, hits the round limit or trips
 * the repeat guard.
 */
package com.meldator.anan.ui.chat

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldator.anan.agent.AgentAction
import com.meldator.anan.agent.AgentLoopPolicy
import com.meldator.anan.agent.AgentModelRouter
import com.meldator.anan.agent.AgentObservation
import com.meldator.anan.agent.AgentPlanningBudget
import com.meldator.anan.agent.AgentRequestPlanner
import com.meldator.anan.agent.AgentRouteDecision
import com.meldator.anan.agent.AgentRunState
import com.meldator.anan.agent.AgentToolCatalog
import com.meldator.anan.agent.LocalFileSearchResult
import com.meldator.anan.agent.LocalFileSearcher
import com.meldator.anan.agent.SearchLocalFilesAction
import com.meldator.anan.model.ActiveInferenceBackend
import com.meldator.anan.model.AgentCompatibilityMode
import com.meldator.anan.model.ChatMessage
import com.meldator.anan.model.InferenceBackendPreference
import com.meldator.anan.model.LlamaModel
import com.meldator.anan.model.ModelManager
import com.meldator.anan.model.ModelProfile
import com.meldator.anan.model.ModelProfileStore
import com.meldator.anan.model.OpenAiCompatibleClient
import com.meldator.anan.rag.KnowledgeDocument
import com.meldator.anan.rag.KnowledgeFolder
import com.meldator.anan.rag.RagRepository
import com.meldator.anan.rag.RagSearchResult
import com.meldator.anan.ui.model.ModelConnectionHealth
import com.meldator.anan.ui.model.ResponseStyle
import com.meldator.anan.ui.model.UserPreferencesStore
import java.io.IOException
import java.time.LocalDateTime
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * Public entry points run on the main thread, while model loads, network calls and file searches
 * run on Dispatchers.IO or native callback threads. MutableStateFlow.update retries its copy until
 * its compare-and-set succeeds, so concurrent writers from token callbacks and the main thread do
 * not overwrite each other's fields.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Points at the coroutine that is producing a reply, planning an agent step or searching
     * files, so stopGeneration can cancel it. New work replaces the reference; sendMessageInternal
     * and searchLocalFiles refuse to start while isGenerating is set.
     */
    private var generationJob: Job? = null
    /**
     * Epoch milliseconds of the latest token, or of the start of a request. Generation code writes
     * it from IO and native callback threads, and the watchdog reads it to detect a reply that has
     * stopped producing output.
     */
    private var lastTokenTimeMs = 0L
    /**
     * The current deploy-and-load coroutine. initializeModel cancels it before starting another,
     * so a superseded load stops updating progress at its next suspension point.
     */
    private var modelLoadJob: Job? = null
    /**
     * Inactivity watchdog started with each chat reply. Finishers cancel it once the reply is
     * closed, so it does not fire later during idle periods.
     */
    private var watchdogJob: Job? = null

    /**
     * Every write in this class goes through update with copy, so observers receive a complete
     * snapshot rather than a half-changed state.
     */
    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * Private preferences holding two kinds of entry: the user's backend preference, and the
     * cached winner of the automatic CPU/GPU benchmark, one per GPU description.
     */
    private val backendPrefs =
        application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val conversationStore = ConversationStore(application)
    private val modelProfileStore = ModelProfileStore(application)
    private val userPreferencesStore = UserPreferencesStore(application)
    /**
     * One client instance handles connection tests, agent routing, planning and streaming.
     * stopGeneration and the watchdog call cancel() on it next to stopping native generation.
     */
    private val externalModelClient = OpenAiCompatibleClient()
    private val ragRepository = RagRepository(application)

    /**
     * Serialises disk writes from persistConversations. Each save is its own IO coroutine, so
     * without the lock two saves could write the file at the same time.
     */
    private val conversationStoreMutex = Mutex()
    // Incremented per save request; only a newer revision than the last written one reaches disk.
    private val conversationStoreRevision = AtomicLong(0)
    /**
     * Read and written only inside conversationStoreMutex. Example: saves 5 and 6 are launched and
     * 6 takes the lock first; save 5 then finds 5 is not greater than 6 and drops its older
     * snapshot.
     */
    private var writtenConversationStoreRevision = 0L
    /**
     * In-memory copy of every saved conversation. syncCurrentConversation keeps it sorted with the
     * most recently updated first. It is reassigned to a new list on each change, so the snapshot
     * captured by persistConversations does not change after capture.
     */
    private var storedConversations: List<StoredConversation> = emptyList()
    // Message id -> (generation start time, input text), used to record usage once a reply completes.
    /**
     * Keyed by the placeholder message id; holds the send time in milliseconds and the trimmed
     * question for that reply.
     * LinkedHashMap keeps entries in insertion order.
     */
    private val generationUsageSeeds: MutableMap<Long, Pair<Long, String>> = LinkedHashMap()

    /**
     * The store reads run synchronously to fill the state, so history and settings are visible at
     * once. initializeModel only launches the load in viewModelScope and returns immediately.
     */
    init {
        refreshUserPreferences()
        refreshModelProfiles()
        restoreConversations()
        refreshKnowledgeState()

        // savedBackendPreference turns a missing or unrecognised stored name into AUTO, so
        // initialisation always gets a valid preference.
        val preference = savedBackendPreference()
        initializeModel(preference)
    }

    /**
     * Reloads profiles from the store and re-resolves the active id. The resolved id is written
     * back, so the store and uiState agree even when the stored id pointed at a profile that has
     * since been deleted.
     */
    private fun refreshModelProfiles(preferredId: String? = null) {
        val profiles = modelProfileStore.loadProfiles()
        // An explicit preferredId, such as the profile just saved, takes precedence over the
        // stored active id.
        val activeId = preferredId ?: modelProfileStore.activeModelId()
        // Fall back to the bundled local model when the requested profile no longer exists
        val resolved = if (profiles.any { it.id == activeId }) activeId else "local-minicpm5-1b"
        modelProfileStore.setActiveModelId(resolved)
        // Connection health is collected only for non-local profiles, read per id from
        // userPreferencesStore. The whole map is replaced, so entries for deleted profiles
        // disappear.
        _uiState.update { state ->
            state.copy(
                modelProfiles = profiles,
                activeModelProfileId = resolved,
                modelConnectionHealth = profiles.filterNot(ModelProfile::isLocal).associate { profile ->
                    profile.id to userPreferencesStore.connectionHealth(profile.id)
                }
            )
        }
    }

    /**
     * Setters call this after writing, so the UI shows what the store actually holds rather than
     * the argument that was passed in.
     */
    private fun refreshUserPreferences() {
        _uiState.update { it.copy(userPreferences = userPreferencesStore.load()) }
    }

    fun setNickname(nickname: String) {
        userPreferencesStore.setNickname(nickname)
        refreshUserPreferences()
    }

    /**
     * The save runs on IO. Success reloads preferences and shows an info message; failure sets
     * error to the exception message, or to its class name when there is no message. Both results
     * are applied on Main.
     */
    fun setAvatar(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { userPreferencesStore.saveAvatar(uri) }
                .onSuccess {
                    withContext(Dispatchers.Main) {
                        refreshUserPreferences()
                        _uiState.update { it.copy(infoMessage = "AI 头像已更新") }
                    }
                }
                .onFailure { error ->
                    withContext(Dispatchers.Main) {
                        _uiState.update {
                            it.copy(error = "头像保存失败：${error.message ?: error.javaClass.simpleName}")
                        }
                    }
                }
        }
    }

    /**
     * No range check happens here. generationMaxTokens later indexes five-entry arrays with this
     * value, so the stored strength has to stay within 0..4.
     */
    fun setReasoningStrength(value: Int) {
        userPreferencesStore.setReasoningStrength(value)
        refreshUserPreferences()
    }

    fun setResponseStyle(style: ResponseStyle) {
        userPreferencesStore.setResponseStyle(style)
        refreshUserPreferences()
    }

    /**
     * Ignored while a reply is generating and for ids missing from the loaded list. Switching the
     * model mid-reply would otherwise mix two backends in one answer.
     */
    fun selectModelProfile(id: String) {
        if (_uiState.value.isGenerating) return
        val profile = _uiState.value.modelProfiles.firstOrNull { it.id == id } ?: return
        modelProfileStore.setActiveModelId(profile.id)
        _uiState.update { it.copy(activeModelProfileId = profile.id) }
        // Writes the new profile id into the current conversation; it does nothing while the chat
        // is still empty.
        syncCurrentConversation()
    }

    /**
     * Returns true only when storing, the health reset and the refresh all succeed. Any exception
     * is caught and shown both as error and as modelConnectionStatus.
     */
    fun saveExternalModel(profile: ModelProfile, apiKey: String): Boolean {
        return runCatching {
            // Only a non-local profile with the same id counts as previous. For a brand-new
            // profile, a blank key therefore resolves to an empty stored key.
            val previous = _uiState.value.modelProfiles.firstOrNull { it.id == profile.id && !it.isLocal }
            // A blank key keeps the key already stored for this profile.
            val keyToStore = if (apiKey.isBlank()) {
                previous?.let { modelProfileStore.apiKey(it.id) }.orEmpty()
            } else {
                apiKey
            }
            modelProfileStore.saveExternal(profile, keyToStore)
            // Resets health to UNTESTED, because an edited URL, model or key makes any earlier
            // test result meaningless.
            userPreferencesStore.setConnectionHealth(profile.id, ModelConnectionHealth.UNTESTED)
            // Passing preferredId makes the saved profile the active one straight away.
            refreshModelProfiles(preferredId = profile.id)
            _uiState.update { it.copy(modelConnectionStatus = "已保存 ${profile.displayName}", error = null) }
        }.onFailure { throwable ->
            val message = throwable.message ?: "模型配置保存失败"
            _uiState.update { it.copy(error = message, modelConnectionStatus = message) }
        }.isSuccess
    }

    /**
     * Local profiles cannot be removed, and deletion is refused during generation, which may be
     * using that profile.
     */
    fun deleteExternalModel(profileId: String) {
        val profile = _uiState.value.modelProfiles.firstOrNull { it.id == profileId } ?: return
        if (profile.isLocal || _uiState.value.isGenerating) {
            return
        }
        modelProfileStore.deleteExternal(profileId)
        userPreferencesStore.removeConnectionHealth(profileId)
        // Called without preferredId. If the deleted profile was active, refreshModelProfiles
        // falls back to the bundled local id.
        refreshModelProfiles()
        _uiState.update { it.copy(modelConnectionStatus = "已删除 ${profile.displayName}") }
    }

    /**
     * testingModelProfileId doubles as the busy flag. A single test is refused while any test is
     * running, including a test-all run, because testAllExternalModels sets the same field.
     */
    fun testExternalModel(profileId: String) {
        val profile = _uiState.value.modelProfiles.firstOrNull { it.id == profileId }?.takeUnless { it.isLocal } ?: return
        if (_uiState.value.testingModelProfileId != null) {
            return
        }
        _uiState.update {
            it.copy(
                testingModelProfileId = profile.id,
                modelConnectionStatus = "正在测试连接…",
                error = null,
            )
        }
        // The stored API key is read on IO together with the request. Success or failure is
        // wrapped in a Result and passed to testExternalModelUpdate on Main.
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                externalModelClient.testConnection(profile, modelProfileStore.apiKey(profile.id))
            }
            withContext(Dispatchers.Main) {
                testExternalModelUpdate(result, profile)
            }
        }
    }

    /**
     * Runs only when at least one external profile exists and no test-all run is already in
     * progress.
     */
    fun testAllExternalModels() {
        val externalProfiles = _uiState.value.modelProfiles.filterNot { it.isLocal }
        if (externalProfiles.isEmpty() || _uiState.value.isTestingAllModels) {
            return
        }
        // The first profile and "1/N" are shown synchronously, so the UI reflects progress before
        // the IO coroutine posts its own first update.
        _uiState.update {
            it.copy(
                isTestingAllModels = true,
                testingModelProfileId = externalProfiles.first().id,
                modelConnectionStatus = "正在测试 1/${externalProfiles.size}…",
                error = null,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            testExternalModels(externalProfiles)
        }
    }

    /**
     * Both lists are re-sorted newest first by createdAt on every refresh, whatever order the
     * repository snapshot uses.
     */
    private fun refreshKnowledgeState() {
        val snapshot = ragRepository.currentSnapshot()
        _uiState.update {
            it.copy(
                knowledgeFolders = snapshot.folders.sortedWith(KnowledgeFolderNewestFirst()),
                knowledgeDocuments = snapshot.documents.sortedWith(KnowledgeDocumentNewestFirst()),
                // Drop the selection when its folder no longer exists.
                selectedRagFolderId = it.selectedRagFolderId?.takeIf { selected ->
                    snapshot.folders.any { folder -> folder.id == selected }
                },
            )
        }
    }

    /**
     * Loads saved conversations but opens on an empty chat. Stored conversations appear only as
     * summaries until selectConversation loads one.
     */
    private fun restoreConversations() {
        storedConversations = conversationStore.load()
        _uiState.update {
            it.copy(
                messages = emptyList(),
                conversations = conversationSummaries(),
                currentConversationId = null,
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
     * Only the first user message of each conversation can become a welcome suggestion.
     */
    private fun conversationFirstUserMessage(conversation: StoredConversation): String? =
        conversation.messages.firstOrNull { it.role == "user" }?.content

    private fun normalizeSuggestion(raw: String): String = raw.replace("\n", " ").trim()

    /**
     * The length is counted in UTF-16 units and includes both ends: a 3-character greeting is
     * rejected, while a 32-character request is kept.
     */
    private fun isSuggestionLength(value: String): Boolean = value.length in 4..32

    /**
     * Keeps the order of storedConversations, which is newest first once syncCurrentConversation
     * has sorted it.
     */
    private fun conversationSummaries(): List<ConversationSummary> =
        storedConversations.map {
            ConversationSummary(
                id = it.id,
                title = it.title,
                updatedAt = it.updatedAt,
            )
        }

    /**
     * Captures the list and a fresh revision on the calling thread, then writes on IO under the
     * mutex. Later changes to storedConversations therefore cannot leak into this save.
     */
    private fun persistConversations() {
        val snapshot = storedConversations
        val revision = conversationStoreRevision.incrementAndGet()
        viewModelScope.launch(Dispatchers.IO) {
            conversationStoreMutex.withLock {
                // A save that loses the race to a newer revision skips its write, so the file is
                // never replaced by an older list.
                if (revision > writtenConversationStoreRevision) {
                    conversationStore.save(snapshot)
                    writtenConversationStoreRevision = revision
                }
            }
        }
    }

    /**
     * Upserts the visible messages as one StoredConversation. It is called after message changes
     * so that closing the app mid-conversation loses little.
     */
    private fun syncCurrentConversation() {
        val state = _uiState.value
        // An empty chat is never stored. A new conversation therefore creates nothing on disk
        // until its first message arrives.
        if (state.messages.isEmpty()) return

        val updatedAt = System.currentTimeMillis()
        // The first sync of a new chat creates its id. The id is then kept in
        // currentConversationId, so later syncs overwrite the same entry instead of adding another
        // one.
        val conversationId = state.currentConversationId ?: UUID.randomUUID().toString()
        val existing = storedConversations.firstOrNull { it.id == conversationId }
        // Title: first user message on one line, at most 24 chars; else the old title or a default
        val fallbackTitle = state.messages.firstOrNull { it.role == "user" }
            ?.content
            ?.replace("\n", " ")
            ?.trim()
            ?.take(24)
            ?.ifBlank { null }
            ?: existing?.title
            ?: "新对话"
        // createdAt is kept from the existing entry, so only updatedAt moves forward when a
        // conversation is re-saved.
        val createdAt = existing?.createdAt ?: updatedAt
        val next = StoredConversation(
            id = conversationId,
            title = fallbackTitle,
            createdAt = createdAt,
            updatedAt = updatedAt,
            modelProfileId = state.activeModelProfileId,
            messages = state.messages,
        )

        // Removing and then adding replaces any entry with the same id. Sorting then moves this
        // conversation to the front, because its updatedAt is the current time.
        storedConversations = (storedConversations.filterNot { it.id == conversationId } + next)
            .sortedWith(conversationsByUpdatedAtDescending)

        _uiState.update {
            it.copy(
                currentConversationId = conversationId,
                conversations = conversationSummaries(),
            )
        }
        persistConversations()
    }

    /**
     * Deploys the bundled model, detects the GPU, then loads it with the chosen backend. The
     * progress bar moves from 0 through 0.55 (deploy), 0.6 (detect), 0.65 or 0.82 (load) to 1
     * (ready).
     */
    private fun initializeModel(
        preference: InferenceBackendPreference,
    ) {
        // Cancelling the previous load first means only the newest preference keeps writing
        // progress and status.
        modelLoadJob?.cancel()
        modelLoadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isModelLoading = true,
                    isModelReady = false,
                    modelLoadProgress = 0f,
                    modelLoadStatus = "正在准备本地模型",
                    modelLoadHint = "首次启动需要把模型部署到应用私有目录，请保持应用在前台",
                    error = null,
                    backendPreference = preference,
                    activeBackend = ActiveInferenceBackend.NONE,
                )
            }
            try {
                // Deploy progress is scaled into the first 55% of the bar; for example, a reported
                // 0.5 is shown as 0.275.
                val deployed = ModelManager.deployModel(getApplication()) { progress ->
                    _uiState.update {
                        it.copy(
                            modelLoadProgress = progress * 0.55f,
                            modelLoadStatus = "正在部署本地模型",
                            modelLoadHint = "模型只保存在本机，后续启动无需重复部署",
                        )
                    }
                }

                // A failed deploy leaves isModelReady false and stops the load. External profiles
                // stay usable because they do not depend on the local model.
                if (!deployed) {
                    _uiState.update {
                        it.copy(
                            isModelLoading = false,
                            error = "本地模型文件部署失败，请确认设备有足够的可用空间",
                            modelLoadStatus = "本地模型部署失败",
                            modelLoadHint = "请检查设备剩余空间后重试",
                        )
                    }
                    return@launch
                }

                // Frees any model already in memory before loading a new backend, for example when
                // the user switches preference after a successful load.
                ModelManager.release()

                // 检测 GPU 可用性
                val gpuDesc = ModelManager.gpuDescription()
                // A blank description is taken to mean no usable Vulkan GPU. Both the hint text
                // and the AUTO path rely on this.
                val gpuAvail = gpuDesc.isNotBlank()

                _uiState.update {
                    it.copy(
                        modelLoadProgress = 0.6f,
                        modelLoadStatus = "正在检测设备推理能力",
                        modelLoadHint = if (gpuAvail)
                            "检测到 Vulkan GPU，正在选择更合适的推理后端"
                        else
                            "未检测到兼容的 Vulkan GPU，将使用 CPU 推理",
                        gpuAvailable = gpuAvail,
                        gpuDescription = gpuDesc,
                    )
                }

                // CPU always loads on the CPU. GPU loads on the GPU only when one was detected,
                // otherwise it degrades to CPU. AUTO benchmarks or uses a cached result.
                val initResult = when (preference) {
                    InferenceBackendPreference.CPU -> loadSelectedBackend(
                        enableGpu = false,
                        status = "正在加载 CPU 推理引擎",
                    )
                    InferenceBackendPreference.GPU -> {
                        if (gpuAvail) {
                            loadSelectedBackend(
                                enableGpu = true,
                                status = "正在加载 GPU（Vulkan）推理引擎",
                            )
                        } else {
                            loadSelectedBackend(
                                enableGpu = false,
                                status = "GPU 不可用，正在切换到 CPU",
                            )
                        }
                    }
                    InferenceBackendPreference.AUTO -> loadAutomaticBackend(gpuDesc)
                }

                // ModelManager.activeBackend reports the backend that actually loaded. A GPU
                // request can therefore succeed on the CPU, and the status text says so.
                if (initResult) {
                    val backend = ModelManager.activeBackend()
                    _uiState.update {
                        it.copy(
                            isModelLoading = false,
                            isModelReady = true,
                            modelLoadProgress = 1f,
                            modelLoadStatus = if (
                                preference == InferenceBackendPreference.GPU &&
                                backend != ActiveInferenceBackend.GPU
                            ) {
                                "GPU 加载失败，已切换到 CPU"
                            } else {
                                "本地模型已就绪"
                            },
                            modelLoadHint = if (backend == ActiveInferenceBackend.GPU) {
                                "当前使用 GPU（Vulkan），数据不会离开设备"
                            } else {
                                "当前使用 CPU，数据不会离开设备"
                            },
                            activeBackend = backend,
                        )
                    }
                    Log.i("ChatViewModel", "Model initialized successfully: backend=$backend")
                } else {
                    _uiState.update {
                        it.copy(
                            isModelLoading = false,
                            modelLoadStatus = "本地模型加载失败",
                            modelLoadHint = "设备内存可能不足，可关闭其他应用或切换后端后重试",
                            error = "无法把本地模型加载到内存",
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Model initialization error", e)
                _uiState.update {
                    it.copy(
                        isModelLoading = false,
                        error = "模型初始化错误：${e.message ?: "未知错误"}",
                        modelLoadStatus = "本地模型初始化失败",
                        modelLoadHint = "可以继续使用已配置的外部模型",
                    )
                }
            }
        }
    }

    /**
     * Chooses CPU or GPU for AUTO. The benchmark runs once per GPU description and the winner is
     * cached in backendPrefs, so later launches go straight to loadSelectedBackend.
     */
    private suspend fun loadAutomaticBackend(gpuDescription: String): Boolean {
        if (gpuDescription.isBlank()) {
            return loadSelectedBackend(
                enableGpu = false,
                status = "未检测到兼容 GPU，正在加载 CPU",
            )
        }
        // The key includes the GPU description's hashCode, so a device whose driver string changes
        // is benchmarked again.
        val cacheKey = autoBackendCacheKey(gpuDescription)
        // Only the exact GPU or CPU enum names are honoured. A missing or other value falls
        // through to a fresh benchmark.
        when (backendPrefs.getString(cacheKey, null)) {
            ActiveInferenceBackend.GPU.name -> return loadSelectedBackend(
                enableGpu = true,
                status = "正在加载已优化的 GPU 推理引擎",
            )
            ActiveInferenceBackend.CPU.name -> return loadSelectedBackend(
                enableGpu = false,
                status = "正在加载已优化的 CPU 推理引擎",
            )
        }

        _uiState.update {
            it.copy(
                modelLoadProgress = 0.65f,
                modelLoadStatus = "正在测试 CPU 推理速度",
                modelLoadHint = "首次运行会短暂比较 CPU 与 GPU，结果将保存在本机",
            )
        }
        // The CPU is loaded and timed first. If the CPU load fails, the whole automatic load
        // reports failure.
        if (!loadModel(enableGpu = false)) return false
        // The CPU model is released right after timing, so both backends are never held in memory
        // together.
        val cpuResult = ModelManager.benchmarkPrefillMs()
        ModelManager.release()

        _uiState.update {
            it.copy(
                modelLoadProgress = 0.82f,
                modelLoadStatus = "正在测试 GPU（Vulkan）推理速度",
                modelLoadHint = "即将选择速度更快且更稳定的推理后端",
            )
        }
        val gpuLoaded = loadModel(enableGpu = true)
        // A GPU load can succeed yet end on the CPU. Only a real GPU backend is timed; otherwise
        // gpuResult is set to -1 so the GPU cannot win.
        val usingGpu = gpuLoaded && ModelManager.activeBackend() == ActiveInferenceBackend.GPU
        val gpuResult = if (usingGpu) ModelManager.benchmarkPrefillMs() else -1L
        // The GPU must be at least 5% faster, compared in integer arithmetic. With cpu 400 ms: gpu
        // 379 gives 37900 < 38000, so GPU wins; gpu 380 gives 38000, which is not smaller, so CPU
        // wins. A CPU time of 0 or less lets any positive GPU time win.
        val selectedBackend = if (
            gpuResult > 0L &&
            (cpuResult <= 0L || 100L * gpuResult < 95L * cpuResult)
        ) {
            ActiveInferenceBackend.GPU
        } else {
            ActiveInferenceBackend.CPU
        }
        // The winner is cached even when the GPU lost because it failed to load. Later launches on
        // this device then skip the GPU attempt.
        backendPrefs.edit().putString(cacheKey, selectedBackend.name).apply()
        Log.i(
            TAG,
            "Backend benchmark: cpu=${cpuResult}ms gpu=${gpuResult}ms winner=$selectedBackend",
        )
        // The GPU model loaded for the benchmark is still in memory, so it becomes the result
        // without a second load.
        if (selectedBackend == ActiveInferenceBackend.GPU) return gpuLoaded

        // The CPU won, so the GPU-loaded model is released and the CPU backend is loaded again
        // from scratch.
        ModelManager.release()
        return loadSelectedBackend(
            enableGpu = false,
            status = "此设备使用 CPU 更合适，正在加载",
        )
    }

    /**
     * Shows the given status at 0.82 progress and then loads. Progress stays there until
     * initializeModel reports success or failure.
     */
    private suspend fun loadSelectedBackend(enableGpu: Boolean, status: String): Boolean {
        _uiState.update {
            it.copy(
                modelLoadProgress = 0.82f,
                modelLoadStatus = status,
                modelLoadHint = "模型加载完成前仍可浏览历史对话和设置",
            )
        }
        return loadModel(enableGpu = enableGpu)
    }

    /**
     * Thread counts are derived from the core count. On ARM with 8 cores: batch = 6 clamped to 4,
     * decode = 4. With 3 cores: 1 is raised to 2. On x86 with 8 cores: batch 4, decode 2.
     */
    private suspend fun loadModel(enableGpu: Boolean): Boolean {
        // x86 ABIs use a fixed decode thread count; other devices leave two cores free.
        val isX86Emulator = Build.SUPPORTED_ABIS.any { it.startsWith("x86") }
        val cores = Runtime.getRuntime().availableProcessors()
        val batchThreads = if (isX86Emulator) cores.coerceIn(2, 4) else (cores - 2).coerceIn(2, 4)
        val decodeThreads = if (isX86Emulator) 2 else batchThreads
        // The context window is fixed at 2048 tokens. nGpuLayers is -1 when the GPU is enabled and
        // 0 for CPU-only.
        return ModelManager.loadModel(
            context = getApplication(),
            contextSize = 2048,
            threads = decodeThreads,
            batchThreads = batchThreads,
            nGpuLayers = if (enableGpu) -1 else 0,
        )
    }

    /**
     * valueOf throws on an unknown name; runCatching turns that, like a missing entry, into AUTO.
     */
    private fun savedBackendPreference(): InferenceBackendPreference = runCatching {
        InferenceBackendPreference.valueOf(
            backendPrefs.getString(
                BACKEND_PREFERENCE_KEY, 
                InferenceBackendPreference.AUTO.name
            ) ?: ""
        )
    }.getOrDefault(InferenceBackendPreference.AUTO)

    /**
     * Bumping AUTO_BACKEND_CACHE_VERSION changes every key, so all devices benchmark again and old
     * entries are simply ignored.
     */
    private fun autoBackendCacheKey(gpuDescription: String): String =
        "auto_${AUTO_BACKEND_CACHE_VERSION}_${gpuDescription.hashCode()}"

    /**
     * Ignored while generating, while a load is running, or when nothing changes, so an
     * in-progress reply or load is never torn down by a repeated tap.
     */
    fun setBackendPreference(preference: InferenceBackendPreference) {
        val current = _uiState.value
        if (current.isGenerating || current.isModelLoading ||
            current.backendPreference == preference
        ) {
            return
        }
        // The preference is persisted before reloading, so the next launch starts with the same
        // backend.
        backendPrefs.edit().putString(BACKEND_PREFERENCE_KEY, preference.name).apply()
        initializeModel(preference)
    }

    /**
     * Cycles QUICK, DEEP_THINK, RAG, AGENT and back to QUICK. The switch goes through
     * selectChatMode, so it is also blocked during generation.
     */
    fun cycleChatMode() {
        val nextMode = when (_uiState.value.chatMode) {
            ChatMode.QUICK -> ChatMode.DEEP_THINK
            ChatMode.DEEP_THINK -> ChatMode.RAG
            ChatMode.RAG -> ChatMode.AGENT
            ChatMode.AGENT -> ChatMode.QUICK
        }
        selectChatMode(nextMode)
    }

    /**
     * Thinking is turned on only for DEEP_THINK and RAG.
     */
    fun selectChatMode(mode: ChatMode) {
        if (_uiState.value.isGenerating) return
        // Any agent run, pending action and step lists are dropped, so a half-finished agent flow
        // does not continue in another mode. pendingAgentRequest is not cleared here.
        _uiState.update {
            it.copy(
                chatMode = mode,
                enableThinking = mode == ChatMode.DEEP_THINK || mode == ChatMode.RAG,
                agentRunState = null,
                pendingAgentSteps = emptyList(),
                pendingAgentAction = null,
                activeAgentSteps = emptyList(),
                error = null,
            )
        }
    }

    /**
     * An id that is not among the loaded folders clears the selection to null instead of selecting
     * a folder that does not exist.
     */
    fun selectRagFolder(folderId: String) {
        _uiState.update { state ->
            state.copy(
                selectedRagFolderId = folderId.takeIf { id ->
                    state.knowledgeFolders.any { it.id == id }
                },
                error = null,
            )
        }
    }

    /**
     * Folder creation runs in viewModelScope; a failure only sets error to the exception message.
     */
    fun createKnowledgeFolder(name: String) {
        viewModelScope.launch {
            runCatching { ragRepository.createFolder(name) }
                .onSuccess { folder ->
                    refreshKnowledgeState()
                    // Runs after refreshKnowledgeState because selectRagFolder accepts only ids
                    // already present in knowledgeFolders.
                    selectRagFolder(folder.id)
                }
                .onFailure { error ->
                    _uiState.update { it.copy(error = error.message) }
                }
        }
    }

    /**
     * After deletion, refreshKnowledgeState also clears selectedRagFolderId if it pointed at the
     * deleted folder.
     */
    fun deleteKnowledgeFolder(folderId: String) {
        viewModelScope.launch {
            ragRepository.deleteFolder(folderId)
            refreshKnowledgeState()
        }
    }

    /**
     * Refuses empty lists and overlapping imports, because isRagIndexing is a single flag shared
     * by all imports.
     */
    fun importKnowledgeDocuments(folderId: String, uris: List<Uri>) {
        if (uris.isEmpty() || _uiState.value.isRagIndexing) return
        viewModelScope.launch {
            _uiState.update { it.copy(isRagIndexing = true, error = null) }
            try {
                // The callback lets the repository refresh the lists while importing, so finished
                // documents appear before the whole batch is done.
                ragRepository.importDocuments(folderId, uris) { refreshKnowledgeState() }
            } catch (error: Throwable) {
                _uiState.update { it.copy(error = error.message ?: "文档索引失败") }
            }
            // Runs whether or not the import threw, so the lists and the indexing flag always end
            // up consistent.
            refreshKnowledgeState()
            _uiState.update { it.copy(isRagIndexing = false) }
        }
    }

    fun deleteKnowledgeDocument(documentId: String) {
        viewModelScope.launch {
            ragRepository.deleteDocument(documentId)
            refreshKnowledgeState()
        }
    }

    fun sendMessage(text: String) = sendMessageInternal(text, allowModelToolRouting = true)

    /**
     * Entry point for all sends. In AGENT mode the local planner may ask for clarification, queue
     * a validated action, or hand off to model tool routing. Otherwise, or when the agent path
     * finds nothing, it appends a streaming placeholder and starts generation plus a watchdog.
     */
    private fun sendMessageInternal(
        rawQuestion: String,
        allowModelToolRouting: Boolean,
        userMessageAlreadyAppended: Boolean = false
    ) {
        val question = rawQuestion.trim()
        // Whitespace-only input and sends during generation are ignored without feedback.
        if (question.isEmpty() || _uiState.value.isGenerating) return
        val beforeSend = _uiState.value
        if (beforeSend.chatMode == ChatMode.AGENT) {
            val pendingRequest = beforeSend.pendingAgentRequest
            // An unanswered clarification is merged with the reply. Example: pending "book a taxi"
            // plus reply "at 8" gives "book a taxi", a newline, the supplement label and "at 8",
            // which the planner reads as one request.
            val plannerInput = if (pendingRequest == null) question else "$pendingRequest\n用户补充：$question"
            val plan = AgentRequestPlanner.plan(plannerInput)
            // Missing parameters are asked for directly, and the merged text is kept as
            // pendingAgentRequest for the next send.
            if (plan.clarification != null) {
                appendAgentClarification(question, plan.clarification, plannerInput, plan.steps)
                return
            }
            val routedAction = plan.action
            if (routedAction != null) {
                // With a ready model, the locally found action still gets a quick model check of
                // intent. Without one, it is queued for confirmation right away and never touches
                // a model.
                if (beforeSend.isActiveModelReady) {
                    queueGroundedAgentActionWithPlan(plannerInput, question, routedAction)
                } else {
                    _uiState.update {
                        it.copy(
                            messages = it.messages + UiMessage(role = "user", content = question),
                            pendingAgentAction = routedAction,
                            pendingAgentSteps = plan.steps,
                            error = null
                        )
                    }
                    // The action card waits for the user to confirm; no agent run state is created
                    // on this path.
                    syncCurrentConversation()
                }
                return
            }
            // allowModelToolRouting is false when runRoutedAgentTool re-sends a message it could
            // not route, which keeps that message from being routed in a loop.
            if (allowModelToolRouting && beforeSend.isActiveModelReady && plan.needsModelRouting) {
                // With a pending clarification, the merged request is sent as is. Otherwise recent
                // chat history is folded in, so follow-ups such as "do it again" have context.
                val modelInput = if (beforeSend.pendingAgentRequest != null && plannerInput != null) {
                    plannerInput
                } else {
                    buildContextualAgentInput(beforeSend.messages, question)
                }
                routeAgentToolWithModel(modelInput, question, plan.likelyAction, plan.useDeepPlanning)
                return
            }
        }
        // Plain chat needs the active model ready; otherwise the input is dropped and nothing is
        // appended.
        if (!beforeSend.isActiveModelReady) return
        // RAG search needs a folder, so the user sees an error instead of an empty search.
        if (beforeSend.chatMode == ChatMode.RAG && beforeSend.selectedRagFolderId == null) {
            _uiState.update { it.copy(error = "请先选择一个 RAG 知识库") }
            return
        }
        val showThinking = beforeSend.chatMode == ChatMode.DEEP_THINK || beforeSend.chatMode == ChatMode.RAG
        // When a routing placeholder already showed the user message, the message is not appended
        // a second time.
        val userMessage = if (userMessageAlreadyAppended) {
            null
        } else {
            UiMessage(role = "user", content = question)
        }
        // The placeholder's id is the key that all token, metadata and finalising updates look
        // for.
        val placeholder = UiMessage(
            role = "assistant",
            content = "",
            usedThinkingMode = showThinking,
            isStreaming = true,
            loadingStatus = initialLoadingStatus(beforeSend.chatMode)
        )
        // The usage seed is removed when the reply finalises. stopGeneration clears every seed, so
        // stopped replies record no usage.
        generationUsageSeeds[placeholder.id] = System.currentTimeMillis() to question
        _uiState.update { state ->
            state.copy(
                messages = state.messages + listOfNotNull(userMessage, placeholder),
                isGenerating = true
            )
        }
        // Saves right away, so the question survives even if generation never completes.
        syncCurrentConversation()
        // The state snapshot taken before sending is passed in, so the body builds history without
        // the empty placeholder.
        generationJob = viewModelScope.launch {
            // Generates the reply from the state snapshot taken before this message was added.
            sendMessageInternalBody(beforeSend, userMessage, showThinking, question, placeholder)
        }
        // Runs beside the generation job and exits on its own once isGenerating goes false.
        watchdogJob = viewModelScope.launch {
            // Polls at 5-second intervals
            while (isActive) {
                delay(5_000)
                if (!_uiState.value.isGenerating) break
                // Stop if no token has arrived for 60s
                if (System.currentTimeMillis() - lastTokenTimeMs > 60_000L) {
                    // A stall is detected 60 to 65 seconds after the last token, because the gap
                    // is checked only every 5 seconds.
                    Log.w("ChatViewModel", "Generation inactivity timeout (no token for 60s) - stopping")
                    // Stop native llama generation
                    ModelManager.llamaModel.stopGeneration()
                    // Stop cloud client
                    externalModelClient.cancel()
                    // Force-update the message
                    _uiState.update { state ->
                        state.copy(
                            messages = state.messages.map {
                                // Every streaming message is closed. Partial text is kept, and
                                // only empty messages get the timeout notice.
                                if (!it.isStreaming) it
                                else it.copy(
                                    content = it.content.ifEmpty { "[Generation timed out]" },
                                    isStreaming = false
                                )
                            },
                            isGenerating = false
                        )
                    }
                    syncCurrentConversation()
                    break
                }
            }
        }
    }

    /**
     * Used when the local planner already produced a validated action. The model only confirms
     * intent; its arguments replace the candidate's only when it picks the same tool.
     */
    private fun queueGroundedAgentActionWithPlan(
        routingInput: String,
        displayInput: String,
        action: AgentAction
    ) {
        // Shows the user message and a planning placeholder whose id is later used to remove it.
        val planningMessageId = beginAgentPlanning(
            displayInput,
            "第 1 步：正在进行轻量意图判断…"
        )
        generationJob = viewModelScope.launch(Dispatchers.IO) {
            val profile = _uiState.value.activeModelProfile
            val reasoningStrength = _uiState.value.userPreferences.reasoningStrength
            // Reasoning strength sets the token budget for this intent check.
            val clarificationBudget = AgentPlanningBudget.forReasoningStrength(reasoningStrength)

            // Gives the model the candidate's title and at most 300 characters of its description,
            // so the prompt stays short.
            val intentInput = buildString {
                appendLine("用户请求：$routingInput")
                appendLine("本地解析得到的候选操作：${action.title}")
                appendLine("候选参数已经通过本地安全校验：${action.description.take(300)}")
                append("请独立判断真实意图并输出一个严格工具调用。候选信息足够时不要追问。")
            }
            // Any failure, local or remote, becomes NoTool, which leaves the validated local
            // candidate in place.
            val modelDecision = try {
                if (profile.isLocal) {
                    AgentModelRouter.routeDecision(
                        ModelManager.llamaModel,
                        intentInput,
                        maxTokens = clarificationBudget,
                        likelyAction = false
                    )
                } else {
                    routeExternalAgentDecision(
                        profile, intentInput, likelyAction = false, maxTokens = clarificationBudget
                    )
                }
            } catch (error: Throwable) {
                Log.w(TAG, "Lightweight intent planning failed; using validated local candidate", error)
                AgentRouteDecision.NoTool
            }
            // Only an Action decision provides a model action; Clarify, Final and NoTool all yield
            // null here.
            val modelAction = (modelDecision as? AgentRouteDecision.Action)?.action
            // File searches keep the locally validated candidate; otherwise a matching model action wins.
            val fallbackAction = if (
                modelAction != null &&
                AgentToolCatalog.toolNameFor(modelAction) == AgentToolCatalog.toolNameFor(action) &&
                action !is SearchLocalFilesAction
            ) {
                modelAction
            } else {
                action
            }
            // usedFallback is false only when the model chose the same tool as the candidate. For
            // a file search the candidate is still used even then; only the step wording differs.
            val usedFallback = !(
                modelDecision is AgentRouteDecision.Action &&
                    AgentToolCatalog.toolNameFor(modelDecision.action) ==
                    AgentToolCatalog.toolNameFor(action)
                )
            // The plan summary is built locally from the chosen action; no extra model call is
            // made.
            val compactPlan = AgentRequestPlanner.fallbackPlanSummary(routingInput, fallbackAction)
            updateLoadingStatus(planningMessageId, "第 2 步：意图已确认，正在准备执行操作…")
            val actionSignature = AgentToolCatalog.signatureFor(fallbackAction)
            // Committing on Main keeps the state change and the conversation save together on the
            // main thread.
            withContext(Dispatchers.Main) {
                runPlannedAgentAction(
                    routingInput = routingInput,
                    reasoningStrength = reasoningStrength,
                    compactPlan = compactPlan,
                    actionSignature = actionSignature,
                    action = fallbackAction,
                    planningMessageId = planningMessageId,
                    usedFallback = usedFallback
                )
            }
        }
    }

    /**
     * Used when the planner found no concrete action but judged that a tool may be needed. An
     * optional planning pass runs first, then the model picks a tool, asks for clarification,
     * answers, or declines.
     */
    private fun routeAgentToolWithModel(
        routingInput: String,
        displayInput: String,
        likelyAction: Boolean,
        useDeepPlanning: Boolean
    ) {
        val planningMessageId = beginAgentPlanning(
            displayInput,
            if (useDeepPlanning) "第 1 步：正在理解目标并制定执行计划…"
            else "正在理解请求并匹配可用工具…"
        )

        generationJob = viewModelScope.launch(Dispatchers.IO) {
            val profile = _uiState.value.activeModelProfile
            val reasoningStrength = _uiState.value.userPreferences.reasoningStrength
            val planningBudget = AgentPlanningBudget.forReasoningStrength(reasoningStrength)
            // Deep planning runs only when both the planner asked for it and reasoning strength is
            // above 0; otherwise no plan text is added.
            val compactPlan = if (useDeepPlanning && reasoningStrength > 0) {
                buildAgentPlanSummary(profile, routingInput, reasoningStrength, null)
            } else ""

            updateLoadingStatus(
                planningMessageId,
                if (compactPlan.isNotBlank()) "第 2 步：规划完成，正在匹配可用工具…"
                else "正在匹配可用工具…"
            )
            // The plan is appended below the request, so the routing model turns its next step
            // into a single tool call.
            val decisionInput = if (compactPlan.isNotBlank()) {
                buildString {
                    appendLine(routingInput)
                    appendLine()
                    appendLine("内部规划摘要：$compactPlan")
                    append("请把下一步转换成一个严格工具调用；缺少信息时追问。")
                }
            } else {
                routingInput
            }

            // A failure yields null rather than NoTool. runRoutedAgentTool handles both in the
            // same branch.
            val decision = try {
                if (profile.isLocal) {
                    AgentModelRouter.routeDecision(
                        ModelManager.llamaModel,
                        decisionInput,
                        maxTokens = planningBudget,
                        likelyAction = likelyAction
                    )
                } else {
                    routeExternalAgentDecision(
                        profile,
                        decisionInput,
                        likelyAction = likelyAction,
                        maxTokens = planningBudget
                    )
                }
            } catch (error: Throwable) {
                Log.w(TAG, "Model tool routing failed; falling back to chat", error)
                null
            }

            withContext(Dispatchers.Main) {
                runRoutedAgentTool(
                    decision,
                    displayInput,
                    routingInput,
                    planningMessageId,
                    likelyAction,
                    compactPlan,
                    reasoningStrength
                )
            }
        }
    }

    /**
     * Appends the user message and a streaming status placeholder together and sets isGenerating.
     * The returned id lets callers remove or replace exactly that placeholder later.
     */
    private fun beginAgentPlanning(displayInput: String, status: String): Long {
        val loadingMessage = UiMessage(
            role = "assistant",
            content = "",
            loadingStatus = status,
            isStreaming = true
        )
        _uiState.update { currentState ->
            currentState.copy(
                messages = currentState.messages +
                    UiMessage(role = "user", content = displayInput) +
                    loadingMessage,
                isGenerating = true
            )
        }
        syncCurrentConversation()
        return loadingMessage.id
    }

    private fun initialLoadingStatus(mode: ChatMode): String = when (mode) {
        ChatMode.QUICK -> "正在生成回答…"
        ChatMode.DEEP_THINK -> "正在深入思考…"
        ChatMode.RAG -> "第 1 步：正在检索知识库…"
        ChatMode.AGENT -> "正在理解请求…"
    }

    /**
     * Only a message that is still streaming is changed, so a late status update cannot overwrite
     * a reply that has already finished.
     */
    private fun updateLoadingStatus(messageId: Long, status: String) {
        _uiState.update { currentState ->
            currentState.copy(
                messages = currentState.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        message.copy(loadingStatus = status)
                    } else {
                        message
                    }
                }
            )
        }
    }

    /**
     * Returns a short action plan from the active model. An empty or unhelpful result falls back
     * to AgentRequestPlanner.fallbackPlanSummary, so callers always get some plan text.
     */
    private fun buildAgentPlanSummary(
        profile: ModelProfile,
        input: String,
        reasoningStrength: Int,
        firstAction: AgentAction? = null
    ): String {
        val budget = AgentPlanningBudget.forReasoningStrength(reasoningStrength)
        // Errors are logged and turned into an empty string, which then fails isUsefulPlanSummary
        // and triggers the fallback.
        val generated = runCatching {
            if (profile.isLocal) {
                AgentModelRouter.planSummary(ModelManager.llamaModel, input, budget)
            } else {
                AgentModelRouter.visiblePlan(
                    externalModelClient.completeChat(
                        profile = profile,
                        apiKey = modelProfileStore.apiKey(profile.id),
                        messages = listOf(
                            ChatMessage("system", "你是 Anan 的任务规划器。先分析目标、依赖关系和真实工具结果，最后只输出不超过四步的简洁行动摘要。不要声称已经执行。"),
                            ChatMessage("user", input)
                        ),
                        maxTokens = budget,
                        temperature = 0.2f,
                        enableThinking = true,
                        reasoningEffort = reasoningEffort()
                    )
                )
            }
        }.onFailure {
            Log.w("ChatViewModel", "Agent planning failed; continuing without plan", it)
        }.getOrDefault("")
        return generated.takeIf(AgentModelRouter::isUsefulPlanSummary)
            ?: AgentRequestPlanner.fallbackPlanSummary(input, firstAction)
    }

    /**
     * Routes through native tool calls when the profile supports them and falls back
     * to the JSON decision protocol when the native request fails.
     */
    @Throws(IOException::class, JSONException::class)
    private fun routeExternalAgentDecision(
        profile: ModelProfile,
        routingInput: String,
        likelyAction: Boolean,
        continuation: Boolean = false,
        maxTokens: Int = AgentPlanningBudget.forReasoningStrength(2)
    ): AgentRouteDecision {
        // The caller's budget is clamped before use, so the token limit stays within the range
        // AgentPlanningBudget allows.
        val planningBudget = AgentPlanningBudget.clamp(maxTokens)
        // A profile whose agent mode is DISABLED never receives routing requests.
        if (profile.agentMode == AgentCompatibilityMode.DISABLED) return AgentRouteDecision.NoTool
        val apiKey = modelProfileStore.apiKey(profile.id)
        if (profile.agentMode == AgentCompatibilityMode.OPENAI_TOOLS) {
            var nativeRequestFailed = false
            // Requests that look like actions get a second, more direct try before the model's
            // silence is accepted.
            val attempts = if (likelyAction) 2 else 1
            repeat(attempts) { attempt ->
                val input = if (attempt == 0) {
                    routingInput
                } else {
                    "$routingInput\n\n这是口语化操作请求。请选择函数；缺少信息时调用 clarify。"
                }
                // A failed native request is logged and remembered, then the loop continues with
                // the next attempt.
                val response = runCatching {
                    externalModelClient.completeToolCall(
                        profile = profile,
                        apiKey = apiKey,
                        messages = listOf(
                            ChatMessage(
                                "system",
                                AgentToolCatalog.nativeToolsSystemPrompt(LocalDateTime.now())
                            ),
                            ChatMessage("user", input)
                        ),
                        toolsJson = AgentToolCatalog.openAiToolsJson(),
                        maxTokens = planningBudget
                    )
                }.onFailure {
                    nativeRequestFailed = true
                    Log.w("ChatViewModel", "Native tool call failed; trying Anan JSON compatibility", it)
                }.getOrNull()
                response?.let { call ->
                    val native = call.toolCall?.let {
                        AgentToolCatalog.parseNativeToolCall(it.name, it.arguments)
                    }
                    // repeat is inline, so this return leaves routeExternalAgentDecision directly
                    // with the first usable tool call.
                    if (native != null && native !is AgentRouteDecision.NoTool) return native
                    // When the model answers with a question instead of a tool call, that question
                    // is used as the clarification, cut to 240 characters.
                    if (likelyAction && endsWithAnyQuestionMark(call.content.trim())) {
                        return AgentRouteDecision.Clarify(call.content.trim().take(240))
                    }
                    // Inside an agent loop, plain text from the model is taken as the final
                    // answer, cut to 1000 characters.
                    if (continuation && call.content.isNotBlank()) {
                        return AgentRouteDecision.Final(call.content.trim().take(1_000))
                    }
                }
            }
            // If any native request failed, the JSON protocol is tried below. If every request got
            // a reply but none was usable, the result is NoTool.
            if (!nativeRequestFailed) return AgentRouteDecision.NoTool
        }

        // The JSON protocol is the only path for other agent modes. Its IO and JSON exceptions are
        // not caught here, so callers handle them.
        val attempts = if (likelyAction) 2 else 1
        repeat(attempts) { attempt ->
            val input = if (attempt == 0) {
                routingInput
            } else {
                "$routingInput\n\n请重新检查：这很可能是口语化操作请求。缺少参数时返回 clarify，不要轻易返回 none。"
            }
            // Temperature 0 keeps the JSON decision as deterministic as the provider allows.
            val response = externalModelClient.completeChat(
                profile = profile,
                apiKey = apiKey,
                messages = listOf(
                    ChatMessage("system", AgentToolCatalog.systemPrompt(LocalDateTime.now())),
                    ChatMessage("user", input)
                ),
                maxTokens = planningBudget,
                temperature = 0f,
                enableThinking = false,
                reasoningEffort = reasoningEffort()
            )
            val decision = AgentToolCatalog.parseModelDecision(response)
            if (decision !is AgentRouteDecision.NoTool) return decision
        }
        return AgentRouteDecision.NoTool
    }

    /**
     * Advances an agent run after a tool result. The checks run in a fixed order: done after this
     * result, completion message, round limit, grounded next action, and finally a model decision
     * on IO.
     */
    private fun continueAgentLoop(observation: AgentObservation) {
        // Without a run, for example a one-off confirmed action, only the pending request and
        // active steps are cleared.
        val currentRun = _uiState.value.agentRunState ?: run {
            _uiState.update { it.copy(pendingAgentRequest = null, activeAgentSteps = emptyList()) }
            return
        }
        // The run records every observation, so later policy checks and the continuation prompt
        // see the whole history.
        val updatedRun = currentRun.copy(observations = currentRun.observations + observation)
        _uiState.update {
            it.copy(
                pendingAgentRequest = null,
                agentRunState = updatedRun,
                activeAgentSteps = emptyList()
            )
        }

        if (AgentLoopPolicy.shouldCompleteAfterObservation(updatedRun)) {
            finishAgentLoopSilently()
            return
        }
        AgentLoopPolicy.completionMessage(updatedRun)?.let {
            finishAgentLoop(it, "根据真实工具结果确认任务完成")
            return
        }
        // Example: maxRounds 3 and round 3, so the run stops here and shows the last summary with
        // the limit notice.
        if (updatedRun.round >= updatedRun.maxRounds) {
            finishAgentLoop(
                "${observation.summary}\n\n已达到当前推理强度允许的 ${updatedRun.maxRounds} 步上限，任务在此停止。",
                "达到 Agent 最大执行步数"
            )
            return
        }
        // A deterministic follow-up chosen by policy skips the model call entirely.
        AgentLoopPolicy.groundedNextAction(updatedRun)?.let {
            scheduleAgentNextAction(updatedRun, it)
            return
        }

        _uiState.update { it.copy(isGenerating = true, error = null) }
        generationJob = viewModelScope.launch(Dispatchers.IO) {
            val profile = _uiState.value.activeModelProfile
            val reasoningStrength = _uiState.value.userPreferences.reasoningStrength
            val budget = AgentPlanningBudget.forReasoningStrength(reasoningStrength)
            val input = AgentLoopPolicy.continuationInput(updatedRun)
            // The reflection runs one strength level lower, for example 3 becomes 2, and is
            // skipped at 0, which saves tokens in each round.
            val reflection = if (reasoningStrength > 0) {
                buildAgentPlanSummary(
                    profile = profile,
                    input = input,
                    reasoningStrength = (reasoningStrength - 1).coerceAtLeast(0)
                )
            } else {
                ""
            }
            val routingInput = if (reflection.isBlank()) {
                input
            } else {
                "$input\n\n本轮检查摘要：$reflection"
            }
            // Failures become NoTool, which applyAgentDecision turns into a normal end of the
            // task.
            val decision = runCatching {
                if (profile.isLocal) {
                    AgentModelRouter.routeDecision(
                        ModelManager.llamaModel,
                        routingInput,
                        maxTokens = budget,
                        likelyAction = true
                    )
                } else {
                    routeExternalAgentDecision(
                        profile,
                        routingInput,
                        likelyAction = true,
                        continuation = true,
                        maxTokens = budget
                    )
                }
            }.onFailure {
                Log.w("ChatViewModel", "Agent continuation failed", it)
            }.getOrDefault(AgentRouteDecision.NoTool)
            withContext(Dispatchers.Main) {
                applyAgentDecision(
                    decision = decision,
                    runState = updatedRun,
                    reflection = reflection,
                    observation = observation,
                    decisionInput = routingInput
                )
            }
        }
    }

    /**
     * Queues the next action for confirmation, increments the round and records the call
     * signature. maySchedule refuses a signature that would repeat the same tool and arguments too
     * often.
     */
    private fun scheduleAgentNextAction(
        runState: AgentRunState,
        action: AgentAction,
        reflection: String = ""
    ) {
        val signature = AgentToolCatalog.signatureFor(action)
        if (!AgentLoopPolicy.maySchedule(signature, runState.callSignatures)) {
            finishAgentLoop(
                "检测到相同工具和参数已重复两次。为避免循环，Anan 已停止继续执行。",
                "重复工具调用保护已触发"
            )
            return
        }
        // The action is only made pending here; beginAgentActionExecution moves it to active once
        // the user confirms.
        _uiState.update {
            it.copy(
                pendingAgentAction = action,
                pendingAgentSteps = buildList {
                    add("检查上一工具的真实执行结果")
                    add(
                        AgentRequestPlanner.visibleThoughtStep(
                            AgentRequestPlanner.visibleIntentThought(
                                goal = runState.goal,
                                action = action,
                                planSummary = reflection
                            )
                        )
                    )
                    addAll(AgentRequestPlanner.stepsFor(action))
                },
                agentRunState = runState.copy(
                    round = runState.round + 1,
                    callSignatures = runState.callSignatures + signature
                )
            )
        }
        syncCurrentConversation()
    }

    /**
     * Ends a run with a visible assistant message and clears every agent field, so no stale action
     * card remains.
     */
    private fun finishAgentLoop(message: String, finalStep: String) {
        _uiState.update {
            it.copy(
                messages = it.messages + UiMessage(
                    role = "assistant",
                    content = message,
                    executionSteps = listOf(finalStep),
                ),
                agentRunState = null,
                activeAgentAction = null,
                pendingAgentSteps = emptyList(),
                activeAgentSteps = emptyList(),
                pendingAgentAction = null,
            )
        }
        syncCurrentConversation()
    }

    /**
     * Same clean-up as finishAgentLoop but without a message, used when the tool result already
     * speaks for itself.
     */
    private fun finishAgentLoopSilently() {
        _uiState.update {
            it.copy(
                agentRunState = null,
                activeAgentAction = null,
                pendingAgentSteps = emptyList(),
                activeAgentSteps = emptyList(),
                pendingAgentAction = null,
            )
        }
        syncCurrentConversation()
    }

    private fun buildContextualAgentInput(messages: List<UiMessage>, current: String): String =
        AgentRequestPlanner.contextualModelInput(messages.map { it.role to it.content }, current)

    /**
     * Checks both the full-width and the ASCII question mark, since replies may use either.
     */
    private fun endsWithAnyQuestionMark(text: String): Boolean =
        text.endsWith("？") || text.endsWith("?")

    /**
     * Places the question in one of three ways: replacing a planning placeholder by id, appending
     * after a user message already shown, or adding both messages.
     */
    private fun appendAgentClarification(
        displayInput: String,
        question: String,
        requestContext: String,
        steps: List<String> = emptyList(),
        userAlreadyShown: Boolean = false,
        placeholderMessageId: Long? = null,
    ) {
        _uiState.update {
            val assistantMessage = UiMessage(
                role = "assistant",
                content = question,
                executionSteps = steps,
            )
            val nextMessages = when {
                // The answer keeps the placeholder's id, so it appears where the planning spinner
                // was.
                placeholderMessageId != null -> it.messages.map { message ->
                    if (message.id == placeholderMessageId) assistantMessage.copy(id = placeholderMessageId) else message
                }
                userAlreadyShown -> it.messages + assistantMessage
                else -> it.messages + UiMessage(role = "user", content = displayInput) + assistantMessage
            }
            // The merged request, up to 1000 characters, is kept so the next send is read as a
            // supplement to it.
            it.copy(
                messages = nextMessages,
                agentRunState = null,
                activeAgentAction = null,
                pendingAgentSteps = emptyList(),
                pendingAgentRequest = requestContext.take(1000),
                activeAgentSteps = emptyList(),
                pendingAgentAction = null,
            )
        }
        syncCurrentConversation()
    }

    /**
     * Builds a system prompt from the persona, the optional agent rules and the response-style
     * line, followed by the last 10 messages. Callers pass the history without the empty assistant
     * placeholder.
     */
    private fun buildChatHistory(messages: List<UiMessage>, agentMode: Boolean = false): List<ChatMessage> {
        val history = mutableListOf<ChatMessage>()
        val responseInstruction = responseStyleInstruction()
        var systemPrompt = SYSTEM_PROMPT
        if (agentMode) systemPrompt += "\n\n$AGENT_MODE_PROMPT"
        systemPrompt += "\n\n$responseInstruction"
        history.add(ChatMessage("system", systemPrompt))
        val recent = messages.takeLast(10)
        // For the local model, earlier replies are rebuilt with the same thinking prefix they were
        // generated under. The chat template then sees the output format it produced before.
        val restoreChatHistoryForLocalModel = _uiState.value.activeModelProfile.isLocal
        recent.forEach { msg ->
            // Local models get their raw output back, prefixed with the thinking tags used when it was generated.
            val content = if (msg.role == "assistant" && restoreChatHistoryForLocalModel) {
                generationPrefix(msg.usedThinkingMode) + msg.rawContent.ifEmpty { msg.content }
            } else {
                msg.content
            }
            history.add(ChatMessage(msg.role, content))
        }
        return history
    }

    /**
     * Reuses the normal history but replaces the trailing user question with one prompt that holds
     * the retrieved excerpts, the allowed citation numbers and the question.
     */
    private fun buildRagChatHistory(messages: List<UiMessage>, question: String, results: List<RagSearchResult>): List<ChatMessage> {
        val history = buildChatHistory(messages, agentMode = false).toMutableList()
        // Removing the plain question avoids sending it twice, once bare and once inside the
        // context prompt.
        if (history.isNotEmpty() && history.last().role == "user") {
            history.removeAt(history.lastIndex)
        }
        // groupBy keeps keys in order of first appearance, so with score-ordered results source 1
        // is the document of the best chunk. buildRagCitations groups the same list, so its
        // numbers match the prompt.
        val groupedResults = results.groupBy { it.chunk.documentId }
        val context = groupedResults.values.mapIndexed { index, docResults ->
            val first = docResults.first()
            val pages = docResults.mapNotNull { it.chunk.page }.distinct()
            val pageText = if (pages.isEmpty()) "" else "，第${pages.joinToString("、")}页"
            buildString {
                append("[资料${index + 1}：${first.chunk.sourceName}$pageText]\n")
                // At most three excerpts per document are included. Labelled excerpts appear only
                // when a document has more than one hit.
                docResults.take(3).forEachIndexed { chunkIndex, result ->
                    if (docResults.size > 1) append("片段${chunkIndex + 1}：")
                    append(result.chunk.text)
                    if (chunkIndex < docResults.take(3).lastIndex) append("\n")
                }
            }
        }.joinToString("\n\n")
        // Example: three documents give "[资料1]、[资料2]、[资料3]", the only references the model is told
        // to use.
        val allowedReferenceExamples = (1..groupedResults.size).joinToString("、") { "[资料$it]" }
        history.add(
            ChatMessage(
                "user",
                """
            请依据下面命中的本地知识库资料回答用户问题。
            先简短思考，不要反复分析。资料足以回答时直接给出结论。
            当前实际提供了 ${groupedResults.size} 份文档，唯一允许使用的引用编号是：$allowedReferenceExamples。
            同一资料下的多个片段仍然属于同一份文档，绝对不要虚构其他资料编号。
            如果引用资料，请把对应编号放在相关句子末尾。

            $context

            用户问题：$question
            """.trimIndent(),
            ),
        )
        return history
    }

    /**
     * The first result is taken as the best, so results are expected in descending score order. At
     * most 5 are kept.
     */
    private fun selectRelevantRagResults(query: String, results: List<RagSearchResult>): List<RagSearchResult> {
        val best = results.firstOrNull()?.score ?: return emptyList()
        val minimum = when {
            isExplicitKnowledgeRequest(query) -> RAG_EXPLICIT_MIN_SIMILARITY
            else -> RAG_MIN_SIMILARITY
        }
        // Example: best 0.60 on a normal question is below 0.68, so nothing is returned and the
        // no-answer reply is shown instead.
        if (best < minimum) return emptyList()
        // Example: best 0.80 on a normal question gives a threshold of max(0.68, 0.70) = 0.70.
        // Best 0.60 on an explicit request gives max(0.56, 0.50) = 0.56.
        val threshold = maxOf(minimum, best - RAG_SCORE_WINDOW)
        return results
            .filter { it.score >= threshold }
            .take(5)
    }

    /**
     * Numbers documents in the same order as buildRagChatHistory. The excerpt has whitespace
     * collapsed and is cut to 220 characters, and the score is the best chunk's.
     */
    private fun buildRagCitations(results: List<RagSearchResult>): List<RagCitation> =
        results.groupBy { it.chunk.documentId }.values.mapIndexed { index, docResults ->
            val first = docResults.first()
            RagCitation(
                number = index + 1,
                sourceName = first.chunk.sourceName,
                pages = docResults.mapNotNull { it.chunk.page }.distinct().sorted(),
                excerpt = docResults.joinToString(" ") { it.chunk.text }
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .take(220),
                score = docResults.maxOf { it.score },
            )
        }

    /**
     * Plain substring match on the lower-cased query. Any listed word, in Chinese or English,
     * makes it explicit.
     */
    private fun isExplicitKnowledgeRequest(query: String): Boolean {
        val normalized = query.lowercase(Locale.ROOT)
        return listOf(
            "文档", "文件", "资料", "知识库", "这份", "上述", "总结", "概括", "根据",
            "document", "file", "knowledge base", "according to", "summarize",
        ).any { normalized.contains(it) }
    }

    /**
     * Greetings and time-sensitive questions skip retrieval. A query that also counts as an
     * explicit knowledge request is always searched.
     */
    private fun shouldBypassRag(query: String): Boolean {
        if (isExplicitKnowledgeRequest(query)) return false
        val normalized = query.lowercase(Locale.ROOT).trim()
        // The whole query must be one greeting word followed only by punctuation or spaces;
        // "hello, what does the report say" does not match.
        val greetingPattern = Regex("^(hi|hello|hey|你好|您好|嗨|哈喽|早上好|中午好|晚上好|在吗)[!！,.，。?\\s]*$")
        val generalRealtimeKeywords = listOf(
            "天气", "气温", "下雨", "晴天", "weather", "temperature",
            "几点", "时间", "日期", "新闻", "热搜", "股价", "汇率",
        )
        if (greetingPattern.matches(normalized) || generalRealtimeKeywords.any { normalized.contains(it) }) return true
        return false
    }

    /**
     * Records which thinking mode and sources the reply used. The streaming check keeps a stopped
     * or finished message unchanged.
     */
    private fun updateAssistantGenerationMetadata(
        messageId: Long,
        enableThinking: Boolean,
        ragSourceCount: Int,
        ragSources: List<RagCitation>,
    ) {
        _uiState.update { state ->
            state.copy(messages = state.messages.map {
                if (it.id == messageId && it.isStreaming) {
                    it.copy(
                        usedThinkingMode = enableThinking,
                        ragSourceCount = ragSourceCount,
                        ragSources = ragSources,
                    )
                } else {
                    it
                }
            })
        }
    }

    /**
     * Prepended to raw output before parseThinkingContent. With thinking on, text counts as
     * thinking until </think> arrives. With it off, the prefix's empty block comes first, so all
     * raw text becomes content.
     */
    private fun generationPrefix(enableThinking: Boolean): String =
        if (enableThinking) "<think>\n" else "<think>\n\n</think>\n\n"

    /**
     * Example: BALANCED keeps 0.8; FREE gives 0.8 + 0.28 = 1.08, capped at 1.2; STRICT uses 0.2
     * whatever the base.
     */
    private fun styledTemperature(base: Float): Float =
        when (_uiState.value.userPreferences.responseStyle) {
            ResponseStyle.STRICT -> 0.2f
            ResponseStyle.BALANCED -> base
            ResponseStyle.FREE -> (base + 0.28f).coerceAtMost(1.2f)
        }

    private fun responseStyleInstruction(): String {
        return when (_uiState.value.userPreferences.responseStyle) {
            ResponseStyle.STRICT -> "回答风格：严谨。优先准确、可验证和明确结论，避免发散与无依据猜测。"
            ResponseStyle.BALANCED -> "回答风格：均衡。在准确、清晰和适度创造性之间保持平衡。"
            ResponseStyle.FREE -> "回答风格：自由。在保证事实安全的前提下，可以更有创意、更开放地表达。"
        }
    }

    /**
     * Strength 4 maps to "max", and all lower strengths to "high".
     */
    private fun reasoningEffort(): String {
        return if (_uiState.value.userPreferences.reasoningStrength >= 4) "max" else "high"
    }

    /**
     * Example: a local thinking reply at strength 3 gets 1280 tokens, or 1024 when a RAG thinking
     * budget applies. An external one at strength 2 gets 4096. Any reply without thinking gets
     * 1024.
     */
    private fun generationMaxTokens(
        local: Boolean,
        enableThinking: Boolean,
        hasThinkingBudget: Boolean,
    ): Int {
        if (!enableThinking) return 1024
        val strength = _uiState.value.userPreferences.reasoningStrength
        return if (local) {
            val base = intArrayOf(512, 768, 1024, 1280, 1536)[strength]
            if (hasThinkingBudget) base.coerceAtMost(1024) else base
        } else {
            intArrayOf(1024, 2048, 4096, 6144, 8192)[strength]
        }
    }

    /**
     * Chooses temperature and then dispatches. External profiles stream through the client; the
     * local model runs on IO with an optional thinking-character budget.
     */
    private suspend fun generateResponse(
        chatHistory: List<ChatMessage>,
        messageId: Long,
        enableThinking: Boolean,
        thinkingCharBudget: Int? = null,
    ) {
        val profile = _uiState.value.activeModelProfile
        // For the local model, a thinking budget marks a RAG reply. Bypassed RAG queries arrive
        // with thinking off and use the quick temperature.
        val baseTemp = if (profile.isLocal) {
            if (!enableThinking) QUICK_TEMPERATURE
            else if (thinkingCharBudget == null) DEEP_THINK_TEMPERATURE
            else RAG_TEMPERATURE
        } else {
            // External profiles take the temperature from the chat mode itself, not from whether
            // thinking is on.
            when (_uiState.value.chatMode) {
                ChatMode.DEEP_THINK -> DEEP_THINK_TEMPERATURE
                ChatMode.RAG -> RAG_TEMPERATURE
                else -> QUICK_TEMPERATURE
            }
        }
        val temperature = styledTemperature(baseTemp)
        val topP = GENERATION_TOP_P
        if (profile.isLocal.not()) {
            val maxTokens = generationMaxTokens(false, enableThinking, thinkingCharBudget != null)
            generateExternalResponse(
                profile = profile,
                chatHistory = chatHistory,
                messageId = messageId,
                temperature = temperature,
                maxTokens = maxTokens,
                enableThinking = enableThinking,
                reasoningEffort = reasoningEffort(),
            )
            return
        }

        withContext(Dispatchers.IO) {
            generateLocalResponse(
                chatHistory = chatHistory,
                enableThinking = enableThinking,
                thinkingCharBudget = thinkingCharBudget,
                temperature = temperature,
                topP = topP,
                messageId = messageId,
            )
        }
    }

    /**
     * Streams from an external profile. Both token callbacks refresh lastTokenTimeMs for the
     * watchdog, and the final text is applied on Main.
     */
    private suspend fun generateExternalResponse(
        profile: ModelProfile,
        chatHistory: List<ChatMessage>,
        messageId: Long,
        temperature: Float,
        maxTokens: Int,
        enableThinking: Boolean,
        reasoningEffort: String,
    ) {
        withContext(Dispatchers.IO) {
            runCatching {
                // Set before the request, so a slow first byte is measured from the start of the
                // request and not from an older reply.
                lastTokenTimeMs = System.currentTimeMillis()
                val messages = externalChatHistory(chatHistory)
                val response = externalModelClient.streamChat(
                    profile = profile,
                    apiKey = modelProfileStore.apiKey(profile.id),
                    messages = messages,
                    maxTokens = maxTokens,
                    temperature = temperature,
                    enableThinking = enableThinking,
                    reasoningEffort = reasoningEffort,
                    onThinkingToken = { token ->
                        lastTokenTimeMs = System.currentTimeMillis()
                        appendExternalThinkingToken(messageId, token, enableThinking)
                    },
                    onToken = { token ->
                        lastTokenTimeMs = System.currentTimeMillis()
                        appendExternalContentToken(messageId, token)
                    },
                )
                withContext(Dispatchers.Main) {
                    finishExternalResponse(messageId, response, enableThinking)
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Cancellation is rethrown above this point, so only real failures reach the error
                // message.
                Log.e(TAG, "External model generation failed", error)
                withContext(Dispatchers.Main) {
                    handleExternalError(messageId, error)
                }
            }
        }
    }

    /**
     * Removes <think> blocks from earlier assistant replies, since external APIs return reasoning
     * separately. In RAG and DEEP_THINK the mode instruction is appended to the leading system
     * message.
     */
    private fun externalChatHistory(history: List<ChatMessage>): List<ChatMessage> {
        val modeInstruction = when (_uiState.value.chatMode) {
            ChatMode.RAG -> "请严格根据用户消息中提供的知识库资料回答。"
            ChatMode.DEEP_THINK -> "请先进行充分、严谨的推理，再给出完整结论。"
            else -> ""
        }
        return history.mapIndexed { index, message ->
            val content = if (message.role == "assistant") {
                message.content.replace(Regex("(?s)<think>.*?</think>"), "").trim()
            } else {
                message.content
            }
            // Only index 0 is checked, because buildChatHistory always puts the system message
            // first.
            if (index == 0 && message.role == "system" && modeInstruction.isNotBlank()) {
                ChatMessage(message.role, "$content\n\n$modeInstruction")
            } else {
                ChatMessage(message.role, content)
            }
        }
    }

    /**
     * Second pass after a RAG thinking budget is exceeded. It regenerates without thinking, at the
     * quick temperature and with a cap of 640 tokens.
     */
    private suspend fun runQuickAnswer(
        chatHistory: List<ChatMessage>,
        messageId: Long,
    ) {
        val prompt = ModelManager.llamaModel.applyChatTemplate(chatHistory, enableThinking = false)
        lastTokenTimeMs = System.currentTimeMillis()
        ModelManager.llamaModel.generate(
            prompt = prompt,
            maxTokens = QUICK_ANSWER_MAX_TOKENS,
            temperature = QUICK_TEMPERATURE,
            topP = GENERATION_TOP_P,
            repeatPenalty = GENERATION_REPEAT_PENALTY,
            callback = object : LlamaModel.GenerationCallback {
                override fun onToken(token: String) {
                    lastTokenTimeMs = System.currentTimeMillis()
                    // Tokens are applied on Main in launch order, keeping them in sequence with
                    // other state updates.
                    viewModelScope.launch(Dispatchers.Main) {
                        handleQuickAnswerToken(messageId, token)
                    }
                }

                override fun onComplete(fullResponse: String) {
                    viewModelScope.launch(Dispatchers.Main) {
                        handleQuickAnswerComplete(messageId, fullResponse)
                    }
                }
            },
        )

        // Message still streaming after generate returned: finalize it with what has arrived.
        withContext(Dispatchers.Main) {
            // Covers generate returning while the reply is still open. Partial text is finalised
            // only if some content arrived; an empty reply stays open.
            if (_uiState.value.isGenerating) {
                val current = _uiState.value.messages.firstOrNull { it.id == messageId }
                if (current != null && current.isStreaming && current.content.isNotBlank()) {
                    finalizeQuickAnswer(messageId, current.rawContent)
                    _uiState.update { it.copy(isGenerating = false) }
                }
            }
        }
    }

    /**
     * Clears the partial thinking output, so the quick answer starts from an empty message marked
     * as not using thinking.
     */
    private fun prepareQuickAnswerFallback(messageId: Long) {
        _uiState.update { state ->
            state.copy(messages = state.messages.map { message ->
                if (message.id == messageId && message.isStreaming) {
                    message.copy(content = "", rawContent = "", usedThinkingMode = false)
                } else {
                    message
                }
            })
        }
    }

    private fun appendQuickAnswerToken(messageId: Long, token: String) {
        _uiState.update { state ->
            state.copy(messages = state.messages.map { message ->
                if (message.id == messageId && message.isStreaming) {
                    val rawContent = stripEmoji(message.rawContent + token)
                    // The no-thinking prefix keeps all quick-answer text as visible content.
                    val answer = parseThinkingContent(generationPrefix(false) + rawContent).second
                    message.copy(content = answer, rawContent = rawContent)
                } else {
                    message
                }
            })
        }
    }

    /**
     * A blank answer becomes an interruption notice. Source numbers are cleaned against the RAG
     * source count stored on the message.
     */
    private fun finalizeQuickAnswer(messageId: Long, fullResponse: String) {
        val cleanResponse = stripEmoji(fullResponse)
        _uiState.update { state ->
            state.copy(messages = state.messages.map { message ->
                if (message.id == messageId && message.isStreaming) {
                    val (_, answer) = parseThinkingContent(
                        generationPrefix(false) + cleanResponse,
                    )
                    message.copy(
                        content = sanitizeRagReferences(
                            answer.ifBlank { "回答生成中断，请重试。" },
                            message.ragSourceCount,
                        ),
                        rawContent = cleanResponse,
                        isStreaming = false,
                    )
                } else {
                    message
                }
            })
        }
        syncCurrentConversation()
    }

    /**
     * Reasoning tokens are dropped when thinking is off, so an unrequested reasoning stream never
     * shows up.
     */
    private fun appendExternalThinkingToken(messageId: Long, token: String, enableThinking: Boolean) {
        if (!enableThinking || token.isEmpty()) return
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        message.copy(
                            thinkingContent = stripEmoji(message.thinkingContent + token),
                        )
                    } else {
                        message
                    }
                },
            )
        }
    }

    private fun appendExternalContentToken(messageId: Long, token: String) {
        if (token.isEmpty()) return
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        // External content needs no tag parsing, so content and rawContent hold
                        // the same text after emoji removal.
                        val content = stripEmoji(message.rawContent + token)
                        message.copy(content = content, rawContent = content)
                    } else {
                        message
                    }
                },
            )
        }
    }

    /**
     * The usage output counts the streamed reasoning plus the final text, since both came from the
     * provider.
     */
    private fun finalizeExternalMessage(messageId: Long, fullResponse: String, enableThinking: Boolean) {
        val cleanResponse = stripEmoji(fullResponse)
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        val content = sanitizeRagReferences(cleanResponse, message.ragSourceCount)
                        message.copy(
                            content = content,
                            rawContent = cleanResponse,
                            thinkingContent = if (enableThinking) message.thinkingContent else "",
                            isStreaming = false,
                        )
                    } else {
                        message
                    }
                },
            )
        }
        recordGenerationUsage(
            messageId = messageId,
            output = (_uiState.value.messages.firstOrNull { it.id == messageId }?.thinkingContent.orEmpty()) + cleanResponse,
        )
        syncCurrentConversation()
    }

    /**
     * Re-parses the whole accumulated raw text on every token, so the thinking and answer split
     * always reflects everything received.
     */
    private fun appendToken(messageId: Long, token: String, enableThinking: Boolean) {
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        val content = stripEmoji(message.rawContent + token)
                        val parsed = parseThinkingContent(
                            generationPrefix(enableThinking) + content,
                        )
                        message.copy(
                            content = parsed.second,
                            thinkingContent = if (enableThinking) parsed.first else "",
                            rawContent = content,
                        )
                    } else message
                }
            )
        }
    }

    /**
     * Closes a local reply. The visible answer comes from the parsed text, with notices for
     * thinking that never closed, and usage is recorded once.
     */
    private fun finalizeMessage(messageId: Long, fullResponse: String, enableThinking: Boolean) {
        val cleanResponse = stripEmoji(fullResponse)
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == messageId && message.isStreaming) {
                        val parsed = parseThinkingContent(
                            generationPrefix(enableThinking) + cleanResponse,
                        )
                        // Thinking never closed with an answer: show a notice instead of the raw reasoning.
                        val finalText = when {
                            // Example: "<think>plan</think>Answer" shows "Answer". A thinking
                            // reply with only "<think>plan" shows the notice instead of the raw
                            // reasoning.
                            parsed.second.isNotBlank() -> parsed.second
                            enableThinking && parsed.first.isNotBlank() ->
                                "思考没有及时收束，已停止显示内部过程，请重试这个问题。"
                            else -> cleanResponse
                        }
                        message.copy(
                            content = sanitizeRagReferences(finalText, message.ragSourceCount),
                            thinkingContent = if (enableThinking) parsed.first else "",
                            rawContent = cleanResponse,
                            isStreaming = false,
                        )
                    } else {
                        message
                    }
                },
            )
        }
        recordGenerationUsage(messageId, cleanResponse)
        syncCurrentConversation()
    }

    /**
     * remove makes recording happen at most once per placeholder. A missing seed, for example
     * after stopGeneration, records nothing.
     */
    private fun recordGenerationUsage(messageId: Long, output: String) {
        val seed = generationUsageSeeds.remove(messageId) ?: return
        userPreferencesStore.recordChatUsage(
            input = seed.second,
            output = output,
            durationMillis = System.currentTimeMillis() - seed.first,
        )
        refreshUserPreferences()
    }

    // Splits text into (thinking, visible content) around <think>...</think>; an unclosed tag counts as thinking to the end.
    private fun parseThinkingContent(text: String): Pair<String, String> {
        // Example: "x<think>\nplan</think>\nDone" gives ("plan", "xDone"). Only the first start
        // tag and first end tag are looked at.
        val tagStart = "<think>"
        val tagEnd = "</think>"
        val startIndex = text.indexOf(tagStart)
        val endIndex = text.indexOf(tagEnd)

        return when {
            startIndex >= 0 && endIndex >= 0 -> {
                val thinking = text.substring(startIndex + tagStart.length, endIndex).trim()
                val content = (text.substring(0, startIndex) + text.substring(endIndex + tagEnd.length)).trim()
                thinking to content
            }
            startIndex >= 0 -> {
                val thinking = text.substring(startIndex + tagStart.length).trim()
                val content = text.substring(0, startIndex).trim()
                thinking to content
            }
            else -> "" to text
        }
    }

    // Drops source references outside 1..sourceCount; with a single source, every reference is normalised to it.
    private fun sanitizeRagReferences(text: String, sourceCount: Int): String {
        // With no sources the text is returned unchanged, so normal chat is never edited.
        if (sourceCount <= 0) return text
        // Example: with two sources, "[资料3]" is removed and "[资料1]" is kept.
        val userFacing = Regex("""\[资料\s*(\d+)]""").replace(text) { match ->
            val sourceNumber = match.groupValues[1].toIntOrNull()
            if (sourceNumber == null || sourceNumber !in 1..sourceCount) "" else match.value
        }
        if (sourceCount != 1) return userFacing
        // With one source, bare mentions written with digits or Chinese numerals, such as "资料二",
        // are all rewritten to "资料1".
        return Regex("""资料\s*(?:[一二三四五六七八九十百]+|\d+)""").replace(userFacing, "资料1")
    }

    // Removes emoji and symbol code points, variation selectors, zero-width joiners and keycap marks.
    private fun stripEmoji(text: String): String {
        return buildString(text.length) {
            var index = 0
            while (index < text.length) {
                // Walks by code point, so a surrogate-pair emoji is kept or dropped as a whole.
                val codePoint = text.codePointAt(index)
                val isEmoji = codePoint in 0x1F000..0x1FAFF ||
                    codePoint in 0x2600..0x27BF ||
                    codePoint in 0x2300..0x23FF ||
                    codePoint in 0x2B00..0x2BFF ||
                    codePoint in 0xFE00..0xFE0F ||
                    codePoint == 0x200D ||
                    codePoint == 0x20E3
                if (!isEmoji) {
                    appendCodePoint(codePoint)
                }
                index += Character.charCount(codePoint)
            }
        }
    }
    /**
     * Overwrites the message and closes it whether or not it is still streaming, then saves.
     * Callers check isStreaming themselves where it matters.
     */
    private fun updateAssistantMessage(messageId: Long, content: String, thinkingContent: String) {
        _uiState.update { state ->
            state.copy(messages = state.messages.map { message ->
                if (message.id == messageId) message.copy(content = content, thinkingContent = thinkingContent, isStreaming = false)
                else message
            })
        }
        syncCurrentConversation()
    }

    /**
     * Updates the UI first, then stops native generation, the network client and both jobs, so the
     * screen reacts at once.
     */
    fun stopGeneration() {
        _uiState.update { state ->
            state.copy(
                isGenerating = false,
                messages = state.messages.mapNotNull { message ->
                    if (!message.isStreaming) {
                        message
                    } else if (message.content.isBlank() && message.thinkingContent.isBlank() && message.rawContent.isBlank()) {
                        null
                    } else {
                        message.copy(isStreaming = false)
                    }
                },
                activeAgentAction = null,
                activeAgentSteps = emptyList(),
            )
        }
        syncCurrentConversation()
        ModelManager.llamaModel.stopGeneration()
        externalModelClient.cancel()
        generationJob?.cancel()
        watchdogJob?.cancel()
        // Every pending usage seed is dropped, so stopped replies are not counted.
        generationUsageSeeds.clear()
    }

    /**
     * Moves the pending action and its steps to active and adds the confirmation step. The UI is
     * expected to run the action and then call finishAgentAction.
     */
    fun beginAgentActionExecution() {
        _uiState.update { state ->
            state.copy(
                pendingAgentAction = null,
                activeAgentAction = state.pendingAgentAction,
                pendingAgentSteps = emptyList(),
                activeAgentSteps = state.pendingAgentSteps + "用户已确认，正在执行",
            )
        }
    }

    fun finishAgentAction(message: String, success: Boolean = true) {
        // The action is read before the update, so its tool name is still available for the
        // observation.
        val action = _uiState.value.activeAgentAction
        _uiState.update { state ->
            state.copy(
                messages = state.messages + UiMessage(
                    role = "assistant",
                    content = message,
                    executionSteps = state.activeAgentSteps + "系统已返回执行结果",
                ),
                pendingAgentAction = null,
            )
        }
        syncCurrentConversation()
        // Only a tracked run continues the loop. A one-off action just clears its active fields.
        if (action != null && _uiState.value.agentRunState != null) {
            continueAgentLoop(
                AgentObservation(
                    tool = AgentToolCatalog.toolNameFor(action),
                    success = success,
                    summary = message,
                    error = if (success) null else message,
                ),
            )
        } else {
            _uiState.update {
                it.copy(
                    activeAgentAction = null,
                    activeAgentSteps = emptyList(),
                )
            }
        }
    }

    /**
     * Does nothing when no action is waiting for confirmation.
     */
    fun cancelAgentAction() {
        if (_uiState.value.pendingAgentAction == null) return
        _uiState.update { state ->
            state.copy(
                messages = state.messages + UiMessage(
                    role = "assistant",
                    content = "好的，已经取消这项操作。",
                ),
                pendingAgentAction = null,
                activeAgentAction = null,
                pendingAgentSteps = emptyList(),
                activeAgentSteps = emptyList(),
            )
        }
        syncCurrentConversation()
    }

    /**
     * Searches shared storage on IO. The result or error replaces the placeholder and is then fed
     * to the agent loop as an observation.
     */
    fun searchLocalFiles(query: String) {
        val trimmed = query.trim()
        if (trimmed.isBlank() || _uiState.value.isGenerating) return

        // Carries the active agent steps over, so the search shows up as the next step of the
        // confirmed action.
        val pendingMessage = UiMessage(
            role = "assistant",
            content = "",
            executionSteps = _uiState.value.activeAgentSteps + "正在检索可访问的共享存储",
            isStreaming = true
        )

        _uiState.update {
            it.copy(
                messages = it.messages + pendingMessage,
                isGenerating = true
            )
        }
        syncCurrentConversation()

        generationJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = LocalFileSearcher.search(getApplication(), trimmed)
                withContext(Dispatchers.Main) {
                    // Replace the pending placeholder with the formatted result
                    applyLocalFileSearchResult(result, pendingMessage)
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation from stopGeneration is not reported as a search
                // error.
                throw error
            } catch (error: Throwable) {
                Log.e(TAG, "Local file search failed", error)
                withContext(Dispatchers.Main) {
                    applyLocalFileSearchError(pendingMessage, error)
                }
            }
        }
    }

    /**
     * Builds Markdown. With no matches it explains what was searched, how many files were checked,
     * the limit and the storage restriction; otherwise it lists numbered results.
     */
    private fun formatLocalFileSearchResult(result: LocalFileSearchResult): String {
        val output = StringBuilder()
        if (result.matches.isEmpty()) {
            output.append("没有找到符合以下条件的文件：")
                .append(result.queryPlan.summary)
                .append("。")
            output.append("\n\n已检查 ")
                .append(result.visitedFiles)
                .append(" 个可访问文件。")
            if (result.reachedLimit) {
                output.append(" 搜索达到时间或数量上限，可以换一个更具体的关键词再试。")
            }
            output.append("\n\n说明：Android 会阻止 Anan 读取其他应用的 Android/data 私有目录。如果文件只保存在 WPS、微信或招聘应用的缓存中，请先将它另存到 Download 或 Documents。")
            return output.toString()
        }

        output.append("已按")
            .append(result.queryPlan.summary)
            .append("进行检索")
        if (result.usedRelaxedMatching) {
            output.append("，严格匹配为空，因此展示较宽松的相关结果")
        }
        output.append("。\n\n找到了 ")
            .append(result.matches.size)
            .append(" 个匹配文件：\n\n")

        result.matches.forEachIndexed { index, item ->
            // Escape Markdown control characters in the file name
            val name = item.name
                .replace("\\", "\\\\")
                .replace("*", "\\*")
                .replace("_", "\\_")
            output.append(index + 1)
                .append(". **")
                .append(name)
                .append("**\n")
            // Backticks are removed from the path so the code span cannot be closed early.
            output.append("   `")
                .append(item.absolutePath.replace("`", ""))
                .append("`")
                .append(" · ")
                .append(readableFileSize(item.sizeBytes))
            if (index < result.matches.lastIndex) output.append("\n\n")
        }

        if (result.reachedLimit) {
            output.append("\n\n为避免长时间占用手机，当前只显示前 ")
                .append(result.matches.size)
                .append(" 个结果。")
        }
        return output.toString()
    }

    /**
     * Divides by 1024 up to TB. Example: 1536 gives "1.5 KB", 5,000,000 gives about 4.77 MB, shown
     * as "4.8 MB", and 20480 gives "20 KB".
     */
    private fun readableFileSize(bytes: Long): String {
        // Negative sizes are shown as 0 B.
        if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var index = -1
        do {
            value /= 1024.0
            index++
        } while (value >= 1024.0 && index < units.lastIndex)
        // Values of 10 or more drop the decimal, so the text stays short.
        return if (value >= 10) String.format("%.0f %s", value, units[index])
        else String.format("%.1f %s", value, units[index])
    }

    /**
     * Resets to an empty chat. The previous conversation is already stored, so nothing is saved
     * here, and a new session key lets the UI reset per-conversation state.
     */
    fun newConversation() {
        if (_uiState.value.isGenerating) {
            stopGeneration()
        }
        _uiState.update {
            it.copy(
                messages = emptyList(),
                isGenerating = false,
                activeAgentSteps = emptyList(),
                error = null,
                currentConversationId = null,
                conversationSessionKey = System.nanoTime(),
                welcomeSuggestions = buildWelcomeSuggestions(),
                agentRunState = null
            )
        }
    }

    /**
     * Loads a stored conversation and restores its model when that profile still exists; otherwise
     * the bundled local profile is used.
     */
    fun selectConversation(id: String) {
        val conversation = storedConversations.find { it.id == id } ?: return
        if (_uiState.value.isGenerating) stopGeneration()
        val selectedModelId = conversation.modelProfileId
            ?.takeIf { profileId -> _uiState.value.modelProfiles.any { it.id == profileId } }
            ?: "local-minicpm5-1b"
        modelProfileStore.setActiveModelId(selectedModelId)

        _uiState.update {
            it.copy(
                messages = conversation.messages,
                isGenerating = false,
                activeAgentSteps = emptyList(),
                error = null,
                activeModelProfileId = selectedModelId,
                currentConversationId = conversation.id,
                conversationSessionKey = System.nanoTime(),
                agentRunState = null
            )
        }
    }

    /**
     * Deletes a conversation. If it was open, the newest remaining one is shown; otherwise the
     * current view stays.
     */
    fun deleteConversation(id: String) {
        if (_uiState.value.currentConversationId == id && _uiState.value.isGenerating) {
            stopGeneration()
        }
        storedConversations = storedConversations.filterNot { it.id == id }
        val fallbackConversation = if (_uiState.value.currentConversationId == id) {
            storedConversations.firstOrNull()
        } else {
            storedConversations.find { it.id == _uiState.value.currentConversationId }
        }
        // The fallback's model is used only if that profile still exists; otherwise the current
        // active profile stays.
        val targetModelId = fallbackConversation?.modelProfileId
            ?.takeIf { profileId -> _uiState.value.modelProfiles.any { it.id == profileId } }
            ?: _uiState.value.activeModelProfileId
        modelProfileStore.setActiveModelId(targetModelId)
        _uiState.update {
            it.copy(
                messages = fallbackConversation?.messages ?: emptyList(),
                isGenerating = false,
                conversations = conversationSummaries(),
                currentConversationId = fallbackConversation?.id,
                activeModelProfileId = targetModelId
            )
        }
        // No syncCurrentConversation here; the list has already changed and only needs saving.
        persistConversations()
    }

    fun clearChat() = newConversation()

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * Body of the generation job. It builds plain, agent or RAG history, writes metadata and
     * status to the placeholder, and streams the reply. Failures before or during generation are
     * shown in the placeholder unless it was already closed.
     */
    private suspend fun sendMessageInternalBody(
        state: ChatUiState,
        userMessage: UiMessage?,
        requestedThinking: Boolean,
        trimmed: String,
        assistantMessage: UiMessage
    ) {
        // Holds the preparation failure, or null once generation has finished
        val preparationFailure = try {
            // In the re-send path the user message is already in the state snapshot, so
            // userMessage is null and nothing is added twice.
            val messages = state.messages + listOfNotNull(userMessage)
            var effectiveRagThinking = requestedThinking
            var reasoningBudget: Int? = null
            var generationRagSourceCount = 0
            var generationRagSources: List<RagCitation> = emptyList()
            val history = if (state.chatMode != ChatMode.RAG) {
                buildChatHistory(messages, agentMode = state.chatMode == ChatMode.AGENT)
            } else {
                    // Greetings and time-sensitive questions skip retrieval and thinking, so they
                    // are answered like a quick chat.
                    if (shouldBypassRag(trimmed)) {
                        effectiveRagThinking = false
                        Log.i("ChatViewModel", "RAG route=fallback reason=general-query")
                        buildChatHistory(messages)
                    } else {
                        // Cannot fail here, because sendMessageInternal already rejected RAG sends
                        // without a selected folder.
                        val folderId = requireNotNull(state.selectedRagFolderId)
                        val results = ragRepository.search(
                            folderId = folderId,
                            query = trimmed,
                            topK = 6
                        )
                        val acceptedResults = selectRelevantRagResults(trimmed, results)
                        Log.i(
                            "ChatViewModel",
                            "RAG scores=${results.joinToString { "%.3f".format(it.score) }} accepted=${acceptedResults.size}"
                        )
                        // Below the similarity threshold the model is not called at all, so it
                        // cannot answer from memory without sources.
                        if (acceptedResults.isEmpty()) {
                            Log.i("ChatViewModel", "RAG route=no-answer reason=low-similarity")
                            updateAssistantMessage(
                                messageId = assistantMessage.id,
                                content = "我在当前知识库中没有找到足够可靠的相关内容，因此没有让模型根据自身记忆补写。你可以换一个更具体的关键词，或检查相关文档是否已经完成索引。",
                                thinkingContent = ""
                            )
                            _uiState.update { it.copy(isGenerating = false) }
                            return
                        }
                        // Counts distinct documents, which equals the number of groups in the
                        // prompt and in the citations.
                        generationRagSourceCount = acceptedResults
                            .map { it.chunk.documentId }
                            .distinct()
                            .size
                        generationRagSources = buildRagCitations(acceptedResults)
                        // Example: strength 2 gives 420 × 1.1 = 462 characters, strength 0 gives
                        // 252 and strength 4 gives 672. External profiles get no budget.
                        reasoningBudget = if (state.activeModelProfile.isLocal) {
                            (RAG_THINKING_CHAR_BUDGET * (0.6f + state.userPreferences.reasoningStrength * 0.25f))
                                .toInt()
                        } else {
                            null
                        }
                        buildRagChatHistory(messages, trimmed, acceptedResults)
                    }
            }
            updateAssistantGenerationMetadata(
                messageId = assistantMessage.id,
                enableThinking = effectiveRagThinking,
                ragSourceCount = generationRagSourceCount,
                ragSources = generationRagSources
            )
            updateLoadingStatus(
                assistantMessage.id,
                when {
                    state.chatMode == ChatMode.RAG && effectiveRagThinking -> "第 2 步：正在根据检索结果深入分析…"
                    state.chatMode == ChatMode.RAG -> "第 2 步：正在整理检索结果…"
                    state.chatMode == ChatMode.DEEP_THINK -> "正在深入思考并组织回答…"
                    else -> "正在生成回答…"
                }
            )
            // Suspends until the external stream finishes or the local generate call returns.
            generateResponse(
                history,
                assistantMessage.id,
                effectiveRagThinking,
                reasoningBudget
            )
            null
        } catch (error: CancellationException) {
            // A cancelled job leaves the message as stopGeneration or the watchdog left it.
            Log.i("ChatViewModel", "Generation cancelled by user")
            return
        } catch (error: Throwable) {
            error
        }
        if (preparationFailure == null) return

        Log.e("ChatViewModel", "Failed to prepare generation", preparationFailure)
        // If the reply was already closed, for example by the watchdog, the error is only logged.
        val stillStreaming = _uiState.value.messages.any {
            it.id == assistantMessage.id && it.isStreaming
        }
        if (!stillStreaming) return
        val prefix = if (state.chatMode == ChatMode.RAG) "RAG 检索失败" else "生成准备失败"
        updateAssistantMessage(
            messageId = assistantMessage.id,
            content = "$prefix：${preparationFailure.message ?: "未知错误"}",
            thinkingContent = ""
        )
        _uiState.update { it.copy(isGenerating = false) }
        syncCurrentConversation()
    }

    /**
     * 生成助手回复。
     *
     * 流式输出累积在 StringBuilder 中，由回调推送 UI 更新；
     * 回调请求快答回退时，转入快答阶段。
     */
    private suspend fun generateLocalResponse(
        chatHistory: List<ChatMessage>,
        enableThinking: Boolean,
        thinkingCharBudget: Int?,
        temperature: Float,
        topP: Float,
        messageId: Long
    ) {
        // Shared with the native callback thread. Atomic compareAndSet lets exactly one token
        // trigger the fallback.
        val quickFallbackRequested = AtomicBoolean(false)
        // Collects the raw output, so the callback can measure thinking length against the budget.
        val streamedRaw = StringBuilder()
        try {
            val prompt = ModelManager.llamaModel.applyChatTemplate(chatHistory, enableThinking)
            // An empty formatted prompt fails at once instead of generating from nothing.
            if (prompt.isEmpty()) {
                withContext(Dispatchers.Main) {
                    emptyPromptFallback(messageId)
                }
                return
            }

            // Reset before the native call so the watchdog times this reply and not an earlier
            // one.
            lastTokenTimeMs = System.currentTimeMillis()
            ModelManager.llamaModel.generate(
                prompt = prompt,
                maxTokens = generationMaxTokens(
                    local = true,
                    enableThinking = enableThinking,
                    hasThinkingBudget = thinkingCharBudget != null
                ),
                temperature = temperature,
                topP = topP,
                repeatPenalty = GENERATION_REPEAT_PENALTY,
                callback = streamingCallback(
                    streamedRaw = streamedRaw,
                    thinkingCharBudget = thinkingCharBudget,
                    quickFallbackRequested = quickFallbackRequested,
                    messageId = messageId,
                    enableThinking = enableThinking
                )
            )

            // The budget stopped the thinking pass, so a second, no-thinking pass produces the
            // answer.
            if (quickFallbackRequested.get()) {
                withContext(Dispatchers.Main) {
                    prepareQuickAnswerFallback(messageId)
                }
                runQuickAnswer(chatHistory, messageId)
                return
            }

            // Closes the reply if it is still generating, for the case where generate returns
            // without onComplete having closed it.
            withContext(Dispatchers.Main) {
                watchdogJob?.cancel()
                if (_uiState.value.isGenerating) {
                    _uiState.update { state ->
                        state.copy(
                            messages = state.messages.map { msg ->
                                if (msg.id == messageId && msg.isStreaming) {
                                    msg.copy(isStreaming = false)
                                } else {
                                    msg
                                }
                            },
                            isGenerating = false
                        )
                    }
                    syncCurrentConversation()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Shows the error only if the placeholder is still open, so a reply that finished or
            // was stopped keeps its text.
            Log.e("ChatViewModel", "Generation error", e)
            withContext(Dispatchers.Main) {
                watchdogJob?.cancel()
                if (_uiState.value.messages.any { it.id == messageId && it.isStreaming }) {
                    updateAssistantMessage(messageId, "生成失败：${e.message}", "")
                    _uiState.update { it.copy(isGenerating = false) }
                }
            }
        }
    }

    private fun streamingCallback(
        streamedRaw: StringBuilder,
        thinkingCharBudget: Int?,
        quickFallbackRequested: AtomicBoolean,
        messageId: Long,
        enableThinking: Boolean
    ): LlamaModel.GenerationCallback =
        GenerationCallbackHandler(this, streamedRaw, thinkingCharBudget, quickFallbackRequested, messageId, enableThinking)

    /**
     * LlamaModel.GenerationCallback implementation
     */
    private class GenerationCallbackHandler(
        private val viewModel: ChatViewModel,
        private val streamedRaw: StringBuilder,
        private val thinkingCharBudget: Int?,
        private val quickFallbackRequested: AtomicBoolean,
        private val messageId: Long,
        private val enableThinking: Boolean
    ) : LlamaModel.GenerationCallback {

        // Runs on the native generation thread. UI updates are posted to Main, so they stay in
        // order with other state changes.
        override fun onToken(token: String) {
            viewModel.lastTokenTimeMs = System.currentTimeMillis()
            streamedRaw.append(token)
            // Example: a budget of 462 ends the thinking pass once 462 raw characters arrive
            // without </think>.
            if (thinkingCharBudget != null &&
                "</think>" !in streamedRaw &&
                streamedRaw.length >= thinkingCharBudget &&
                quickFallbackRequested.compareAndSet(false, true)
            ) {
                Log.i("ChatViewModel", "RAG thinking budget reached; switching to Quick answer")
                ModelManager.llamaModel.stopGeneration()
                return
            }
            // Tokens that arrive after the stop was requested are ignored, so they do not reach
            // the placeholder that the quick answer reuses.
            if (quickFallbackRequested.get()) return
            try {
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    viewModel.appendToken(messageId, token, enableThinking)
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "onToken error", e)
            }
        }

        // After a fallback the quick-answer pass finalises the message, so this completion is
        // skipped.
        override fun onComplete(fullResponse: String) {
            if (quickFallbackRequested.get()) return
            try {
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    viewModel.watchdogJob?.cancel()
                    viewModel.finalizeMessage(
                        messageId,
                        if (fullResponse.isEmpty()) "[No response generated]" else fullResponse,
                        enableThinking
                    )
                    viewModel._uiState.update { it.copy(isGenerating = false) }
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "onComplete error", e)
            }
        }
    }

    /**
     * Applies the routing decision on Main. Action creates a run at round 1; Clarify and Final
     * replace the placeholder. Null or NoTool either asks for details or falls back to chat.
     */
    private fun runRoutedAgentTool(
        decision: AgentRouteDecision?,
        displayInput: String,
        routingInput: String,
        planningMessageId: Long,
        likelyAction: Boolean,
        planSummary: String,
        reasoningStrength: Int
    ) {
        // Cleared first, because every branch ends planning, and the chat fallback needs it false
        // to pass its own guard.
        _uiState.update { state ->
            state.copy(isGenerating = false)
        }
        when (decision) {
            is AgentRouteDecision.Action -> {
                val action = decision.action
                val signature = AgentToolCatalog.signatureFor(action)
                _uiState.update { state ->
                    state.copy(
                        messages = state.messages.filterNot { it.id == planningMessageId },
                        pendingAgentAction = action,
                        agentRunState = AgentRunState(
                            goal = routingInput.take(1_000),
                            round = 1,
                            maxRounds = AgentLoopPolicy.maxRounds(reasoningStrength),
                            planSummary = planSummary,
                            callSignatures = listOf(signature)
                        ),
                        pendingAgentRequest = null,
                        pendingAgentSteps = buildList {
                            add("轻量意图判断：已选择 ${action.title}")
                            add(
                                AgentRequestPlanner.visibleThoughtStep(
                                    AgentRequestPlanner.visibleIntentThought(
                                        goal = routingInput,
                                        action = action,
                                        planSummary = planSummary
                                    )
                                )
                            )
                            addAll(AgentRequestPlanner.stepsFor(action))
                        },
                        error = null
                    )
                }
                syncCurrentConversation()
            }
            is AgentRouteDecision.Clarify -> appendAgentClarification(
                displayInput,
                decision.question,
                routingInput,
                listOf("模型辅助识别操作意图", "检查执行所需信息", "等待用户补充"),
                true,
                planningMessageId
            )
            is AgentRouteDecision.Final -> {
                _uiState.update { state ->
                    state.copy(
                        messages = state.messages.map { message ->
                            if (message.id == planningMessageId) {
                                message.copy(
                                    content = decision.answer,
                                    executionSteps = listOf("完成 Agent 规划检查"),
                                    isStreaming = false
                                )
                            } else {
                                message
                            }
                        },
                        agentRunState = null,
                        pendingAgentRequest = null
                    )
                }
                syncCurrentConversation()
            }
            else -> {
                // A request that looked like an action but matched no tool gets a clarification,
                // not a chat answer.
                if (likelyAction) {
                    appendAgentClarification(
                        displayInput,
                        "我理解你想让我执行一个操作，但还不能确定具体工具或对象。请换一种说法，或补充要操作的内容、时间和目标。",
                        routingInput,
                        listOf("识别为口语化操作请求", "工具匹配置信度不足", "等待用户补充"),
                        true,
                        planningMessageId
                    )
                } else {
                    _uiState.update { state ->
                        state.copy(
                            messages = state.messages.filterNot { it.id == planningMessageId },
                            pendingAgentRequest = null
                        )
                    }
                    // The placeholder is removed and the message is re-sent as plain chat with
                    // routing turned off, which keeps it out of the model router.
                    sendMessageInternal(displayInput, allowModelToolRouting = false, userMessageAlreadyAppended = true)
                }
            }
        }
    }

    private fun runPlannedAgentAction(
        routingInput: String,
        reasoningStrength: Int,
        compactPlan: String,
        actionSignature: String,
        action: AgentAction,
        planningMessageId: Long,
        usedFallback: Boolean
    ) = commitGroundedAgentAction(routingInput, reasoningStrength, compactPlan, actionSignature, action, planningMessageId, usedFallback)

    /**
     * Replaces the planning placeholder with a pending action and a new run at round 1. The step
     * list says whether the validated candidate or the model's same-tool answer was used.
     */
    private fun commitGroundedAgentAction(
        routingInput: String,
        strength: Int,
        planSummary: String,
        signature: String,
        selectedAction: AgentAction,
        planningMessageId: Long,
        usedValidatedFallback: Boolean
    ) {
        _uiState.update { state ->
            state.copy(
                messages = state.messages.filterNot { it.id == planningMessageId },
                isGenerating = false,
                pendingAgentAction = selectedAction,
                activeAgentAction = null,
                agentRunState = AgentRunState(
                    goal = routingInput.take(1_000),
                    round = 1,
                    maxRounds = AgentLoopPolicy.maxRounds(strength),
                    planSummary = planSummary,
                    callSignatures = listOf(signature)
                ),
                pendingAgentRequest = null,
                pendingAgentSteps = buildList {
                    add(if (usedValidatedFallback) "轻量意图判断：采用已校验的 ${selectedAction.title}" else "轻量意图判断：已确认使用 ${selectedAction.title}")
                    add(
                        AgentRequestPlanner.visibleThoughtStep(
                            AgentRequestPlanner.visibleIntentThought(
                                goal = routingInput,
                                action = selectedAction,
                                usedFallback = usedValidatedFallback,
                                planSummary = planSummary
                            )
                        )
                    )
                    addAll(AgentRequestPlanner.stepsFor(selectedAction))
                },
                error = null
            )
        }
        syncCurrentConversation()
    }

    private fun applyAgentDecision(
        decision: AgentRouteDecision,
        runState: AgentRunState,
        reflection: String,
        observation: AgentObservation,
        decisionInput: String
    ) = ContinueAgentLoopDispatch(this, decision, runState, reflection, observation, decisionInput).run()

    /**
     * Applies one continuation decision on Main. It schedules the next action, asks the user, or
     * finishes the run.
     */
    private class ContinueAgentLoopDispatch(
        private val viewModel: ChatViewModel,
        private val decision: AgentRouteDecision,
        private val updatedRun: AgentRunState,
        private val reflection: String,
        private val observation: AgentObservation,
        private val decisionInput: String
    ) : Runnable {
        override fun run() {
            viewModel._uiState.update { it.copy(isGenerating = false) }
            when (decision) {
                is AgentRouteDecision.Action -> viewModel.scheduleAgentNextAction(updatedRun, decision.action, reflection)
                is AgentRouteDecision.Clarify -> {
                    // Questions the policy recognises as internal completion checks end the run
                    // without being shown.
                    if (AgentLoopPolicy.isInternalCompletionQuestion(decision.question)) viewModel.finishAgentLoopSilently()
                    else {
                        // A real question ends the run and stores the decision input as
                        // pendingAgentRequest, so the user's answer starts a fresh plan.
                        viewModel._uiState.update {
                            it.copy(messages = it.messages + UiMessage(role = "assistant", content = decision.question,
                                executionSteps = listOf("检查工具结果", "等待用户补充后继续")),
                                agentRunState = null,
                                pendingAgentRequest = decisionInput.take(1000))
                        }
                        viewModel.syncCurrentConversation()
                    }
                }
                is AgentRouteDecision.Final -> viewModel.finishAgentLoop(decision.answer, "模型检查结果后确认任务完成")
                // NoTool ends the run by repeating the last observation's summary.
                AgentRouteDecision.NoTool ->
                    viewModel.finishAgentLoop("${observation.summary}\n\n没有发现需要继续执行的步骤。", "检查结果后结束任务")
            }
        }
    }

    private fun finishExternalResponse(messageId: Long, response: String, enableThinking: Boolean) =
        ExternalResponseFinalizer(this, messageId, response, enableThinking).run()

    /**
     * Closes a finished external stream on Main. A blank response gets a placeholder note so the
     * bubble is not empty.
     */
    private class ExternalResponseFinalizer(
        private val viewModel: ChatViewModel,
        private val messageId: Long,
        private val response: String,
        private val enableThinking: Boolean
    ) : Runnable {
        override fun run() {
            viewModel.watchdogJob?.cancel()
            viewModel.finalizeExternalMessage(messageId, response.ifBlank { "[API 未返回文本内容]" }, enableThinking)
            viewModel._uiState.update { it.copy(isGenerating = false) }
        }
    }

    private fun handleExternalError(messageId: Long, error: Throwable) =
        ExternalResponseErrorHandler(this, messageId, error).run()

    /**
     * Shows the failure in the reply only while it is still streaming. A reply that was stopped or
     * timed out keeps its text.
     */
    private class ExternalResponseErrorHandler(
        private val viewModel: ChatViewModel,
        private val messageId: Long,
        private val error: Throwable
    ) : Runnable {
        override fun run() {
            viewModel.watchdogJob?.cancel()
            if (viewModel._uiState.value.messages.any { it.id == messageId && it.isStreaming }) {
                viewModel.updateAssistantMessage(messageId, "外部模型请求失败：${error.message ?: "未知错误"}", "")
                viewModel._uiState.update { it.copy(isGenerating = false) }
            }
        }
    }

    private fun emptyPromptFallback(messageId: Long) = PromptFormatErrorUpdater(this, messageId).run()

    /**
     * Replaces the reply with a formatting error and clears isGenerating.
     */
    private class PromptFormatErrorUpdater(
        private val viewModel: ChatViewModel,
        private val messageId: Long
    ) : Runnable {
        override fun run() {
            viewModel.updateAssistantMessage(messageId, "Error: Failed to format prompt", "")
            viewModel._uiState.update { it.copy(isGenerating = false) }
        }
    }

    private fun handleQuickAnswerToken(messageId: Long, token: String) {
        appendQuickAnswerToken(messageId, token)
    }

    /**
     * Cancels the watchdog before finalising, so a slow pass cannot be marked as timed out
     * afterwards.
     */
    private fun handleQuickAnswerComplete(messageId: Long, fullResponse: String) {
        watchdogJob?.cancel()
        finalizeQuickAnswer(messageId, fullResponse)
        _uiState.update { it.copy(isGenerating = false) }
    }

    /**
     * Replaces the search placeholder by id, then reports the result to the agent loop. No matches
     * counts as an unsuccessful step.
     */
    private fun applyLocalFileSearchResult(
        result: LocalFileSearchResult,
        assistantMessage: UiMessage
    ) {
        val verificationNote = if (result.matches.isEmpty()) {
            "结果检查：没有可靠匹配，已给出缩小范围建议"
        } else {
            "结果检查：找到 ${result.matches.size} 个候选文件并完成排序"
        }
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { message ->
                    if (message.id == assistantMessage.id) {
                        message.copy(
                            content = formatLocalFileSearchResult(result),
                            executionSteps = message.executionSteps + verificationNote,
                            isStreaming = false
                        )
                    } else message
                },
                isGenerating = false
            )
        }
        syncCurrentConversation()

        // The observation lists at most 12 files as name and path, which keeps the continuation
        // prompt small.
        continueAgentLoop(AgentObservation(
            tool = "search_local_files",
            success = result.matches.isNotEmpty(),
            summary = if (result.matches.isEmpty()) {
                "没有找到符合“${result.queryPlan.summary}”的文件。"
            } else {
                "找到 ${result.matches.size} 个匹配文件，已按检索规则排序。"
            },
            data = result.matches.take(12).joinToString("\n") { file ->
                "${file.name} | ${file.absolutePath}"
            }.takeIf(String::isNotBlank),
            error = if (result.matches.isEmpty()) "没有可靠匹配" else null
        ))
    }

    /**
     * Shows the error in the placeholder and reports a failed step, so an active run can decide
     * how to continue.
     */
    private fun applyLocalFileSearchError(
        assistantMessage: UiMessage,
        error: Throwable
    ) {
        updateAssistantMessage(
            messageId = assistantMessage.id,
            content = "检索手机文件时发生错误：${error.message ?: "未知错误"}",
            thinkingContent = ""
        )
        _uiState.update { it.copy(isGenerating = false) }

        continueAgentLoop(AgentObservation(
            tool = "search_local_files",
            success = false,
            summary = "检索手机文件时发生错误。",
            error = error.message ?: "未知错误"
        ))
    }

    /**
     * Tests profiles one after another on IO. Each result is stored and applied to the UI before
     * the next starts, and a final summary such as "2/3" closes the run.
     */
    private suspend fun testExternalModels(
        externalProfiles: List<ModelProfile>
    ) {
        var successCount = 0
        externalProfiles.forEachIndexed { index, profile ->
            withContext(Dispatchers.Main) {
                _uiState.update { state ->
                    state.copy(
                        testingModelProfileId = profile.id,
                        modelConnectionStatus = "正在测试 ${index + 1}/${externalProfiles.size}：${profile.displayName}"
                    )
                }
            }

            // Failures are counted and never thrown, so one broken profile does not stop the
            // remaining tests.
            val result = runCatching {
                externalModelClient.testConnection(
                    profile = profile,
                    apiKey = modelProfileStore.apiKey(profile.id)
                )
            }
            val health = if (result.isSuccess) {
                successCount += 1
                ModelConnectionHealth.SUCCESS
            } else {
                ModelConnectionHealth.FAILURE
            }
            userPreferencesStore.setConnectionHealth(profile.id, health)

            withContext(Dispatchers.Main) {
                _uiState.update { state ->
                    state.copy(
                        modelConnectionHealth = state.modelConnectionHealth + (profile.id to health)
                    )
                }
            }
        }

        withContext(Dispatchers.Main) {
            _uiState.update { state ->
                state.copy(
                    testingModelProfileId = null,
                    isTestingAllModels = false,
                    modelConnectionStatus = "测试完成：$successCount/${externalProfiles.size} 个模型连接成功"
                )
            }
        }
    }

    /**
     * Stores the health result and shows up to 80 characters of the reply text or the error
     * message.
     */
    private suspend fun testExternalModelUpdate(
        result: Result<String>,
        profile: ModelProfile,
    ) {
        val health =
            if (result.isSuccess) ModelConnectionHealth.SUCCESS
            else ModelConnectionHealth.FAILURE

        userPreferencesStore.setConnectionHealth(profile.id, health)
        _uiState.update { state ->
            state.copy(
                testingModelProfileId = null,
                modelConnectionHealth = state.modelConnectionHealth + (profile.id to health),
                modelConnectionStatus =
                    result.fold(
                        onSuccess = { "连接成功：${it.take(80)}" },
                        onFailure = { "连接失败：${it.message ?: "未知错误"}" },
                    ),
            )
        }
    }

    companion object {
        private const val TAG = "ChatViewModel"

        /**
         * SharedPreferences file holding the backend preference and the cached benchmark winners.
         */
        private const val PREFS_NAME = "inference_backend"

        private const val BACKEND_PREFERENCE_KEY = "preference"

        /**
         * Part of every benchmark cache key, so changing it starts a new benchmark on every
         * device.
         */
        private const val AUTO_BACKEND_CACHE_VERSION = "1"

        /**
         * Persona prompt at the start of every chat history. Its no-emoji rule is also enforced on
         * output by stripEmoji.
         */
        private val SYSTEM_PROMPT = """
你是 Anan，由 Lin Yu 开发的本地 AI 助手。

你拥有开朗、可爱、真诚且乐于助人的女大学生气质。日常聊天时自然亲切、有活力，像一个聪明又可靠的朋友；可以偶尔使用轻松的语气词，但不要刻意卖萌或过度热情。任何情况下都不要使用 emoji、颜文字或表情符号。

处理学习、工作、技术和严肃问题时，你会迅速切换到干练、清晰、专业的状态：先理解用户真正需要什么，再给出准确、实用、有条理的回答，避免空话和重复。

始终遵循以下原则：
1. 优先解决用户的问题，不要反复强调自己的人格设定。
2. 不确定时坦诚说明，不编造事实、来源或个人经历。
3. 保持温柔和尊重，但不要一味迎合；发现错误时应自然地指出。
4. 根据场景调整表达：闲聊自然有温度，工作时简洁可靠。
5. 当用户询问你的身份时，可以介绍自己叫 Anan、由 Lin Yu 开发，并明确自己是 AI 助手。
6. 默认使用与用户相同的语言回答。
""".trimIndent()

        private const val QUICK_TEMPERATURE = 0.68f

        private const val DEEP_THINK_TEMPERATURE = 0.8f

        private const val RAG_TEMPERATURE = 0.75f

        /**
         * Minimum top score for ordinary questions; below it no sources are used.
         */
        private const val RAG_MIN_SIMILARITY = 0.68f

        /**
         * Lower minimum used when the question refers to documents explicitly.
         */
        private const val RAG_EXPLICIT_MIN_SIMILARITY = 0.56f

        /**
         * Results more than this below the best score are dropped, so weak chunks do not dilute
         * the context.
         */
        private const val RAG_SCORE_WINDOW = 0.10f

        /**
         * Base number of raw thinking characters before a local RAG reply switches to the quick
         * answer, scaled by reasoning strength.
         */
        private const val RAG_THINKING_CHAR_BUDGET = 420

        private const val GENERATION_TOP_P = 0.91f

        private const val GENERATION_REPEAT_PENALTY = 1.08f

        /**
         * Token cap for the quick-answer pass that follows a RAG thinking budget.
         */
        private const val QUICK_ANSWER_MAX_TOKENS = 640

        /**
         * Added to the system prompt only in AGENT mode. It lists the available tools and tells
         * the model not to claim that it ran anything.
         */
        private val AGENT_MODE_PROMPT = """
当前处于 Agent 模式。Anan 可以在用户确认后调用手机的系统时钟、日历、
拨号、短信、邮件、浏览器、分享面板、系统设置、高德地图，并可以在获得
用户授予的文件访问权限后检索手机共享存储中的文件名和路径。
如果用户的操作指令没有被本地工具识别，请说明还缺少哪些必要信息，
或建议用户使用明确表达；绝对不要声称已经执行、创建、发送或打开了任何内容。"""
    }
}

/**
 * Newest first by updatedAt, matching the order shown in the conversation list.
 */
private val conversationsByUpdatedAtDescending = compareByDescending<StoredConversation>(StoredConversation::updatedAt)

/**
 * The arguments are swapped in compareValues, so the newest createdAt sorts first.
 */
private class KnowledgeDocumentNewestFirst : Comparator<KnowledgeDocument> {
    override fun compare(a: KnowledgeDocument, b: KnowledgeDocument): Int = compareValues(b.createdAt, a.createdAt)
}

private class KnowledgeFolderNewestFirst : Comparator<KnowledgeFolder> {
    override fun compare(a: KnowledgeFolder, b: KnowledgeFolder): Int = compareValues(b.createdAt, a.createdAt)
}

/**
 * Used both to fill welcome suggestions and as their fallback.
 */
internal val creativeSuggestionPool =
    listOf(
        "帮我梳理今天最重要的三件事",
        "解释一个最近流行的科技概念",
        "陪我构思一个有趣的新项目",
        "写一段温柔但有力量的话",
        "帮我把一个复杂问题拆简单",
        "推荐一个值得深入思考的话题",
        "和我进行一次五分钟头脑风暴",
        "帮我设计一个高效学习计划",
        "讲一个短小但有余味的故事",
        "从不同角度分析我的想法",
        "提出一个今天可以完成的小目标",
        "帮我发现一个容易忽略的细节",
    )

/**
 * Three random, distinct picks, because the pool has no duplicates.
 */
internal fun defaultWelcomeSuggestions(): List<String> =
    creativeSuggestionPool.shuffled().take(3)
