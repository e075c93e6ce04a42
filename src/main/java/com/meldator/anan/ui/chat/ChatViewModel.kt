package com.meldator.anan.ui.chat

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldator.anan.model.ModelProfile
import com.meldator.anan.model.ModelProfileStore
import com.meldator.anan.model.OpenAiCompatibleClient
import com.meldator.anan.rag.RagRepository
import com.meldator.anan.ui.model.ResponseStyle
import com.meldator.anan.ui.model.UserPreferencesStore
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * Exposes all chat screen state through one StateFlow; setters persist to their stores first and
 * then reload, so uiState reflects what the stores return.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private var generationJob: Job? = null
    private var lastTokenTimeMs = 0L
    private var modelLoadJob: Job? = null
    private var watchdogJob: Job? = null

    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    private val backendPrefs =
        application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val conversationStore = ConversationStore(application)
    private val modelProfileStore = ModelProfileStore(application)
    private val userPreferencesStore = UserPreferencesStore(application)
    private val externalModelClient = OpenAiCompatibleClient()
    private val ragRepository = RagRepository(application)

    private val conversationStoreMutex = Mutex()
    private val conversationStoreRevision = AtomicLong(0)
    private var writtenConversationStoreRevision = 0L
    private var storedConversations: List<StoredConversation> = emptyList()
    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    private val generationUsageSeeds: MutableMap<Long, Pair<Long, String>> = LinkedHashMap()

    /**
     * Preferences, profiles, conversations and knowledge state are loaded into uiState before the
     * saved backend preference is read and the model is initialized.
     */
    init {
        refreshUserPreferences()
        refreshModelProfiles()
        restoreConversations()
        refreshKnowledgeState()

        val preference = savedBackendPreference()
        initializeModel(preference)
    }

    private fun refreshModelProfiles(preferredId: String? = null) {
        val profiles = modelProfileStore.loadProfiles()
        val activeId = preferredId ?: modelProfileStore.activeModelId()
        // Fall back to the bundled local model when the requested profile no longer exists
        val resolved = if (profiles.any { it.id == activeId }) activeId else "local-minicpm5-1b"
        // The resolved id is written back so a stale or missing active id is not read again on the
        // next load.
        modelProfileStore.setActiveModelId(resolved)
        // Connection health is looked up only for non-local profiles, keyed by profile id; local
        // profiles have no entry in the map.
        _uiState.update { state ->
            state.copy(
                modelProfiles = profiles,
                activeModelId = resolved,
                connectionHealth = profiles.filterNot(ModelProfile::isLocal).associate { profile ->
                    profile.id to userPreferencesStore.connectionHealth(profile.id)
                }
            )
        }
    }

    private fun refreshUserPreferences() {
        _uiState.update { it.copy(userPreferences = userPreferencesStore.load()) }
    }

    /**
     * Reloading the full preferences after the write keeps every other preference field in sync
     * with the store as well.
     */
    fun setNickname(nickname: String) {
        userPreferencesStore.setNickname(nickname)
        refreshUserPreferences()
    }

    fun setAvatar(uri: Uri) {
        // Saving the avatar runs on the IO dispatcher, and both outcomes hop back to Main before
        // touching state.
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
                            // Falls back to the exception class name when the error has no
                            // message, so the toast is never left blank.
                            it.copy(errorMessage = "头像保存失败：${error.message ?: error.javaClass.simpleName}")
                        }
                    }
                }
        }
    }

    fun setReasoningStrength(value: Int) {
        userPreferencesStore.setReasoningStrength(value)
        refreshUserPreferences()
    }

    fun setResponseStyle(style: ResponseStyle) {
        userPreferencesStore.setResponseStyle(style)
        refreshUserPreferences()
    }

    fun selectModelProfile(id: String) {
        // Switching profiles mid-generation is ignored, and an id not in the loaded profiles
        // leaves both the store and state untouched.
        if (_uiState.value.isGenerating) return
        val profile = _uiState.value.modelProfiles.firstOrNull { it.id == id } ?: return
        modelProfileStore.setActiveModelId(profile.id)
        _uiState.update { it.copy(activeModelId = profile.id) }
        syncCurrentConversation()
    }

    companion object {
        private const val TAG = "ChatViewModel"

        private const val PREFS_NAME = "inference_backend"

        private const val PREF_BACKEND = "preference"

        private const val AUTO_BENCHMARK_VERSION = 1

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

        private const val RAG_MIN_SIMILARITY = 0.68f

        /**
         * Lower than RAG_MIN_SIMILARITY (0.56 vs 0.68).
         */
        private const val RAG_EXPLICIT_MIN_SIMILARITY = 0.56f

        private const val RAG_SCORE_WINDOW = 0.10f

        private const val RAG_THINKING_CHAR_BUDGET = 420

        private const val GENERATION_TOP_P = 0.91f

        private const val GENERATION_REPEAT_PENALTY = 1.08f

        private val AGENT_MODE_PROMPT = """
当前处于 Agent 模式。Anan 可以在用户确认后调用手机的系统时钟、日历、
拨号、短信、邮件、浏览器、分享面板、系统设置、高德地图，并可以在获得
用户授予的文件访问权限后检索手机共享存储中的文件名和路径。
如果用户的操作指令没有被本地工具识别，请说明还缺少哪些必要信息，
或建议用户使用明确表达；绝对不要声称已经执行、创建、发送或打开了任何内容。"""
    }
}
