package com.meldator.anan.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldator.anan.model.ActiveInferenceBackend
import com.meldator.anan.model.InferenceBackendPreference
import com.meldator.anan.model.ModelManager
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(ChatUiState())

    private var storedConversations: List<StoredConversation> = emptyList()

    private var modelLoadJob: Job? = null

    private fun syncCurrentConversation() {
        val state = _uiState.value
        // An empty chat is never stored and gets no id.
        if (state.messages.isEmpty()) return

        val updatedAt = System.currentTimeMillis()
        // Without a current id a fresh UUID is used. It is written back to the state below, so
        // later syncs update this same entry instead of adding a new one.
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
        // A conversation keeps its first createdAt; only updatedAt moves on every sync.
        val createdAt = existing?.createdAt ?: updatedAt
        val next = StoredConversation(
            id = conversationId,
            title = fallbackTitle,
            createdAt = createdAt,
            updatedAt = updatedAt,
            activeModelProfileId = state.activeModelProfileId,
            messages = state.messages,
        )

        // Any older entry with this id is dropped first, so each id appears once. The list is kept
        // newest-first by updatedAt.
        storedConversations = (storedConversations.filterNot { it.id == conversationId } + next)
            .sortedByDescending { it.updatedAt }

        // storedConversations must be reassigned before this, because conversationSummaries() is
        // built from it.
        _uiState.update {
            it.copy(
                currentConversationId = conversationId,
                conversations = conversationSummaries(),
            )
        }
        persistConversations()
    }

    private fun initializeModel(
        preference: InferenceBackendPreference,
    ) {
        // Only one load job is tracked. Starting a new one cancels the previous job.
        modelLoadJob?.cancel()
        modelLoadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isModelLoading = true,
                    isModelReady = false,
                    modelLoadProgress = 0f,
                    modelStatusMessage = "正在准备本地模型",
                    modelStatusDetail = "首次启动需要把模型部署到应用私有目录，请保持应用在前台",
                    modelLoadError = null,
                    inferenceBackendPreference = preference,
                    activeInferenceBackend = ActiveInferenceBackend.NONE,
                )
            }
            try {
                // Deployment fills 0–55% of the progress bar. For example, a deploy progress of
                // 0.5 shows as 0.275. Detection then jumps to 0.6 and success to 1.
                val deployed = ModelManager.deployModel(getApplication()) { progress ->
                    _uiState.update {
                        it.copy(
                            modelLoadProgress = progress * 0.55f,
                            modelStatusMessage = "正在部署本地模型",
                            modelStatusDetail = "模型只保存在本机，后续启动无需重复部署",
                        )
                    }
                }

                // On failure isModelReady stays false from the reset above, and progress stays
                // where deployment stopped.
                if (!deployed) {
                    _uiState.update {
                        it.copy(
                            isModelLoading = false,
                            modelLoadError = "本地模型文件部署失败，请确认设备有足够的可用空间",
                            modelStatusMessage = "本地模型部署失败",
                            modelStatusDetail = "请检查设备剩余空间后重试",
                        )
                    }
                    return@launch
                }

                ModelManager.release()

                // 检测 GPU 可用性
                val gpuDesc = ModelManager.gpuDescription()
                // A blank description counts as no usable GPU.
                val gpuAvail = gpuDesc.isNotBlank()

                _uiState.update {
                    it.copy(
                        modelLoadProgress = 0.6f,
                        modelStatusMessage = "正在检测设备推理能力",
                        modelStatusDetail = if (gpuAvail)
                            "检测到 Vulkan GPU，正在选择更合适的推理后端"
                        else
                            "未检测到兼容的 Vulkan GPU，将使用 CPU 推理",
                        gpuAvailable = gpuAvail,
                        gpuDescription = gpuDesc,
                    )
                }

                // A GPU preference without a detected GPU still loads, on CPU. AUTO picks the
                // backend itself from the GPU description.
                val initResult = when (preference) {
                    InferenceBackendPreference.CPU -> loadSelectedBackend(
                        useGpu = false,
                        status = "正在加载 CPU 推理引擎",
                    )
                    InferenceBackendPreference.GPU -> {
                        if (gpuAvail) {
                            loadSelectedBackend(
                                useGpu = true,
                                status = "正在加载 GPU（Vulkan）推理引擎",
                            )
                        } else {
                            loadSelectedBackend(
                                useGpu = false,
                                status = "GPU 不可用，正在切换到 CPU",
                            )
                        }
                    }
                    InferenceBackendPreference.AUTO -> loadAutomaticBackend(gpuDesc)
                }

                if (initResult) {
                    val backend = ModelManager.activeBackend()
                    _uiState.update {
                        it.copy(
                            isModelLoading = false,
                            isModelReady = true,
                            modelLoadProgress = 1f,
                            modelStatusMessage = if (
                                preference == InferenceBackendPreference.GPU &&
                                backend != ActiveInferenceBackend.GPU
                            ) {
                                "GPU 加载失败，已切换到 CPU"
                            } else {
                                "本地模型已就绪"
                            },
                            modelStatusDetail = if (backend == ActiveInferenceBackend.GPU) {
                                "当前使用 GPU（Vulkan），数据不会离开设备"
                            } else {
                                "当前使用 CPU，数据不会离开设备"
                            },
                            activeInferenceBackend = backend,
                        )
                    }
                    Log.i("ChatViewModel", "Model initialized successfully: backend=$backend")
                } else {
                    // The load failed without an exception, so the model is not ready and only
                    // loading stops.
                    _uiState.update {
                        it.copy(
                            isModelLoading = false,
                            modelStatusMessage = "本地模型加载失败",
                            modelStatusDetail = "设备内存可能不足，可关闭其他应用或切换后端后重试",
                            modelLoadError = "无法把本地模型加载到内存",
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Model initialization error", e)
                _uiState.update {
                    it.copy(
                        isModelLoading = false,
                        modelLoadError = "模型初始化错误：${e.message ?: "未知错误"}",
                        modelStatusMessage = "本地模型初始化失败",
                        modelStatusDetail = "可以继续使用已配置的外部模型",
                    )
                }
            }
        }
    }
}
