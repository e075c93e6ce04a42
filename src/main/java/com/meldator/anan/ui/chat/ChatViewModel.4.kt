package com.meldator.anan.ui.chat

import android.app.Application
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldator.anan.model.ActiveInferenceBackend
import com.meldator.anan.model.InferenceBackendPreference
import com.meldator.anan.model.ModelManager
import com.meldator.anan.rag.RagRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Members declared in other parts of this class that are used here:
//   private fun refreshKnowledgeState()
//   private fun initializeModel(preference: InferenceBackendPreference)
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(ChatUiState())
    private val ragRepository: RagRepository
    private val backendPrefs: SharedPreferences
    companion object {
        private const val TAG = "ChatViewModel"
        private const val BACKEND_PREFERENCE_KEY = "preference"
        private const val AUTO_BACKEND_CACHE_VERSION = "1"
    }

    private suspend fun loadAutomaticBackend(gpuDescription: String): Boolean {
        if (gpuDescription.isBlank()) {
            return loadSelectedBackend(
                enableGpu = false,
                status = "未检测到兼容 GPU，正在加载 CPU",
            )
        }
        val cacheKey = autoBackendCacheKey(gpuDescription)
        // A missing or unrecognised cached value falls through to benchmarking.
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
                initProgress = 0.65f,
                initStatus = "正在测试 CPU 推理速度",
                initBackendNote = "首次运行会短暂比较 CPU 与 GPU，结果将保存在本机",
            )
        }
        // If CPU cannot load, stop without caching a winner.
        if (!loadModel(enableGpu = false)) return false
        val cpuResult = ModelManager.benchmarkPrefillMs()
        // Free the CPU model before the GPU load.
        ModelManager.release()

        _uiState.update {
            it.copy(
                initProgress = 0.82f,
                initStatus = "正在测试 GPU（Vulkan）推理速度",
                initBackendNote = "即将选择速度更快且更稳定的推理后端",
            )
        }
        val gpuLoaded = loadModel(enableGpu = true)
        // A GPU load can succeed yet run on another backend; that counts as no GPU result (-1).
        val usingGpu = gpuLoaded && ModelManager.activeBackend() == ActiveInferenceBackend.GPU
        val gpuResult = if (usingGpu) ModelManager.benchmarkPrefillMs() else -1L
        // GPU wins only when more than 5% faster, using integer math. For example, cpu=200 and
        // gpu=189 gives 18900 < 19000, so GPU wins, while gpu=190 ties and CPU wins. A failed CPU
        // benchmark (<= 0) lets any positive GPU time win.
        val selectedBackend = if (
            gpuResult > 0L &&
            (cpuResult <= 0L || 100L * gpuResult < 95L * cpuResult)
        ) {
            ActiveInferenceBackend.GPU
        } else {
            ActiveInferenceBackend.CPU
        }
        // The winner is cached per GPU description, so later launches skip the benchmark.
        backendPrefs.edit().putString(cacheKey, selectedBackend.name).apply()
        Log.i(
            TAG,
            "Backend benchmark: cpu=${cpuResult}ms gpu=${gpuResult}ms winner=$selectedBackend",
        )
        // The GPU model from the benchmark is still loaded, so it is kept instead of reloading.
        if (selectedBackend == ActiveInferenceBackend.GPU) return gpuLoaded

        // Drop the GPU attempt before reloading on CPU.
        ModelManager.release()
        return loadSelectedBackend(
            enableGpu = false,
            status = "此设备使用 CPU 更合适，正在加载",
        )
    }

    private suspend fun loadSelectedBackend(enableGpu: Boolean, status: String): Boolean {
        _uiState.update {
            it.copy(
                initProgress = 0.82f,
                initStatus = status,
                initBackendNote = "模型加载完成前仍可浏览历史对话和设置",
            )
        }
        return loadModel(enableGpu = enableGpu)
    }

    private suspend fun loadModel(enableGpu: Boolean): Boolean {
        // x86 ABIs use a fixed decode thread count; other devices leave two cores free.
        val isX86Emulator = Build.SUPPORTED_ABIS.any { it.startsWith("x86") }
        val cores = Runtime.getRuntime().availableProcessors()
        // For example, 8 cores gives 6, clamped to 4. 3 cores gives 1, raised to 2. On x86, 8
        // cores gives 4 batch and 2 decode threads.
        val batchThreads = if (isX86Emulator) cores.coerceIn(2, 4) else (cores - 2).coerceIn(2, 4)
        val decodeThreads = if (isX86Emulator) 2 else batchThreads
        return ModelManager.loadModel(
            context = getApplication(),
            contextSize = 2048,
            nThreads = decodeThreads,
            batchThreads = batchThreads,
            gpuLayers = if (enableGpu) -1 else 0,
        )
    }

    /**
     * A missing or unrecognised stored name makes valueOf throw, which yields AUTO.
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
     * Including the version means bumping AUTO_BACKEND_CACHE_VERSION makes every cached winner
     * unreachable, forcing a new benchmark.
     */
    private fun autoBackendCacheKey(gpuDescription: String): String =
        "auto_${AUTO_BACKEND_CACHE_VERSION}_${gpuDescription.hashCode()}"

    fun setBackendPreference(preference: InferenceBackendPreference) {
        val current = _uiState.value
        // Changes are ignored while busy or when unchanged, avoiding a needless reload.
        if (current.isGenerating || current.isModelLoading ||
            current.backendPreference == preference
        ) {
            return
        }
        backendPrefs.edit().putString(BACKEND_PREFERENCE_KEY, preference.name).apply()
        initializeModel(preference)
    }

    fun cycleChatMode() {
        val nextMode = when (_uiState.value.chatMode) {
            ChatMode.QUICK -> ChatMode.DEEP_THINK
            ChatMode.DEEP_THINK -> ChatMode.RAG
            ChatMode.RAG -> ChatMode.AGENT
            ChatMode.AGENT -> ChatMode.QUICK
        }
        selectChatMode(nextMode)
    }

    fun selectChatMode(mode: ChatMode) {
        if (_uiState.value.isGenerating) return
        _uiState.update {
            it.copy(
                chatMode = mode,
                thinkingEnabled = mode == ChatMode.DEEP_THINK || mode == ChatMode.RAG,
                agentStatus = null,
                agentPlan = null,
                ragStatus = null,
                pendingToolCall = null,
                ragSources = emptyList(),
                agentSteps = emptyList(),
                errorMessage = null,
            )
        }
    }

    fun selectRagFolder(folderId: String) {
        _uiState.update { state ->
            state.copy(
                selectedRagFolderId = folderId.takeIf { id ->
                    state.knowledgeFolders.any { it.id == id }
                },
                errorMessage = null,
            )
        }
    }

    fun createKnowledgeFolder(name: String) {
        viewModelScope.launch {
            runCatching { ragRepository.createFolder(name) }
                .onSuccess { folder ->
                    refreshKnowledgeState()
                    selectRagFolder(folder.id)
                }
                .onFailure { error ->
                    _uiState.update { it.copy(errorMessage = error.message) }
                }
        }
    }

}
