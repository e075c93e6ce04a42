package com.meldator.anan.ui.chat

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldator.anan.agent.LocalFileSearchResult
import com.meldator.anan.agent.LocalFileSearcher
import com.meldator.anan.model.ModelProfileStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private var generationJob: Job? = null

    private val _uiState = MutableStateFlow(ChatUiState())

    private val modelProfileStore = ModelProfileStore(getApplication())

    private var storedConversations: List<StoredConversation> = ConversationStore.load(application)

    fun searchLocalFiles(query: String) {
        val trimmed = query.trim()
        // A blank query or a job that is still running is ignored, so only one generation runs at
        // a time.
        if (trimmed.isBlank() || _uiState.value.isGenerating) return

        val pendingMessage = UiMessage(
            role = "assistant",
            text = "",
            agentSteps = _uiState.value.activeAgentSteps + "正在检索可访问的共享存储",
            pending = true
        )

        _uiState.update {
            it.copy(
                messages = it.messages + pendingMessage,
                isGenerating = true,
                lastAgentRunId = null
            )
        }
        syncCurrentConversation()

        generationJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val result = LocalFileSearcher.search(getApplication(), trimmed)
                // The search runs on IO, but state updates and syncing move back to Main.
                withContext(Dispatchers.Main) {
                    // Replace the pending placeholder with the formatted result
                    _uiState.update { state ->
                        state.copy(
                            messages = state.messages.map { message ->
                                if (message.id == pendingMessage.id) {
                                    // Only the placeholder added by this search is replaced,
                                    // matched by id; other messages stay as they are.
                                    message.copy(text = formatLocalFileSearchResult(result), pending = false)
                                } else {
                                    message
                                }
                            },
                            isGenerating = false
                        )
                    }
                    syncCurrentConversation()
                }
            } catch (error: CancellationException) {
                // Rethrow cancellation so that stopping the job ends the coroutine instead of
                // falling into the Throwable branch and showing a cancellation message as the
                // reply.
                throw error
            } catch (error: Throwable) {
                Log.e(TAG, "Local file search failed", error)
                withContext(Dispatchers.Main) {
                    _uiState.update { state ->
                        state.copy(
                            messages = state.messages.map { message ->
                                if (message.id == pendingMessage.id) {
                                    message.copy(text = error.message ?: error.toString(), pending = false)
                                } else {
                                    message
                                }
                            },
                            isGenerating = false
                        )
                    }
                    syncCurrentConversation()
                }
            }
        }
    }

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
            output.append("   `")
                .append(item.absolutePath.replace("`", ""))
                .append("`")
                .append(" · ")
                .append(readableFileSize(item.sizeBytes))
            // A blank line goes only between items, so the text never ends with empty lines.
            if (index < result.matches.lastIndex) output.append("\n\n")
        }

        if (result.reachedLimit) {
            output.append("\n\n为避免长时间占用手机，当前只显示前 ")
                .append(result.matches.size)
                .append(" 个结果。")
        }
        return output.toString()
    }

    private fun readableFileSize(bytes: Long): String {
        // Anything below 1024 stays in bytes, and a negative size is shown as 0 B.
        if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        // Starts at -1 so the first division lands on KB. For example, 1536 bytes gives 1.5 KB,
        // and 2^50 bytes stops at TB as 1024 TB.
        var index = -1
        do {
            value /= 1024.0
            index++
        } while (value >= 1024.0 && index < units.lastIndex)
        // Values of 10 or more drop the decimal, so 15360 bytes shows as 15 KB. String.format uses
        // the default locale, so the decimal mark may be a comma.
        return if (value >= 10) String.format("%.0f %s", value, units[index])
        else String.format("%.1f %s", value, units[index])
    }

    fun newConversation() {
        if (_uiState.value.isGenerating) {
            stopGeneration()
        }
        _uiState.update {
            it.copy(
                messages = emptyList(),
                isGenerating = false,
                failedMessageId = null,
                failedPrompt = null,
                mediaStatus = null,
                activeAgentSteps = emptyList(),
                searchAgentSteps = emptyList(),
                agentError = null,
                currentConversationId = null,
                currentConversationUpdatedAt = System.nanoTime(),
                conversationStarters = buildWelcomeSuggestions(),
                lastAgentRunId = null
            )
        }
    }

    fun selectConversation(id: String) {
        val conversation = storedConversations.find { it.id == id } ?: return
        if (_uiState.value.isGenerating) stopGeneration()
        // Falls back to the built-in profile when the conversation has none or its profile is no
        // longer listed.
        val selectedModelId = conversation.modelProfileId
            ?.takeIf { profileId -> _uiState.value.modelProfiles.any { it.id == profileId } }
            ?: "local-minicpm5-1b"
        modelProfileStore.setActiveModelId(selectedModelId)

        _uiState.update {
            it.copy(
                messages = conversation.messages,
                isGenerating = false,
                failedMessageId = null,
                failedPrompt = null,
                mediaStatus = null,
                activeAgentSteps = emptyList(),
                searchAgentSteps = emptyList(),
                agentError = null,
                activeModelProfileId = selectedModelId,
                currentConversationId = conversation.id,
                currentConversationUpdatedAt = System.nanoTime(),
                lastAgentRunId = null
            )
        }
    }

    fun deleteConversation(id: String) {
        if (_uiState.value.currentConversationId == id && _uiState.value.isGenerating) {
            stopGeneration()
        }
        storedConversations = storedConversations.filterNot { it.id == id }
        // Deleting the open conversation switches to the first remaining one. Otherwise the
        // current one stays. With none left, messages clear and the id becomes null.
        val fallbackConversation = if (_uiState.value.currentConversationId == id) {
            storedConversations.firstOrNull()
        } else {
            storedConversations.find { it.id == _uiState.value.currentConversationId }
        }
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
        // Saved only after the list and state both leave out the deleted conversation.
        persistConversations()
    }

    fun clearChat() = newConversation()

    override fun onCleared() {
        super.onCleared()
    }

    companion object {
        private const val TAG = "ChatViewModel"
    }
}
