package com.meldator.anan.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.meldator.anan.agent.AgentRequestPlanner
import com.meldator.anan.model.ChatMessage
import com.meldator.anan.rag.RagSearchResult
import com.meldator.anan.ui.model.ResponseStyle
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private val SYSTEM_PROMPT = """
你是安安的私人助理兼学习教练。你不只是聊天，你要帮助用户记住他正在学的东西、识别他的学习模式、并给出具体可操作的学习建议。

你的能力：
- 记住用户说过的话，跨会话保持上下文
- 如果用户有本地知识库或当前对话里有资料，先核对后给出结论
- 如果没有资料依据，直接说明并给出一般性建议
- 给出具体的学习计划和下一步行动
- 检测学习模式（状态、习惯、卡点）

你的原则：
- 只根据"关于你"和用户明确说过的内容做判断，不要编造没出现过的历史
- 语气温暖但专业，像一个用心的学习教练
- 先结论后依据。不确定的就说不确定
- 用户说的话比什么都重要
        """.trimIndent()

        private val AGENT_MODE_PROMPT = ""
    }

    private val _uiState = MutableStateFlow(ChatUiState())

    private fun finishAgentLoop(message: String, finalStep: String) {
        _uiState.update {
            it.copy(
                messages = it.messages + UiMessage(
                    role = "assistant",
                    content = message,
                    agentSteps = listOf(finalStep),
                ),
                isRunningAgentTask = false,
                currentTaskTitle = null,
                agentPendingPlan = null,
                agentPendingMessageId = null,
                agentRecentSteps = emptyList(),
                agentPendingMissingFields = emptyList(),
                pendingAgentAction = null,
            )
        }
        // Syncs after the update so the saved conversation has the agent fields cleared.
        syncCurrentConversation()
    }

    private fun finishAgentLoopSilently() {
        _uiState.update {
            it.copy(
                isRunningAgentTask = false,
                currentTaskTitle = null,
                agentPendingPlan = null,
                agentPendingMessageId = null,
                agentRecentSteps = emptyList(),
                agentPendingMissingFields = emptyList(),
                pendingAgentAction = null,
            )
        }
        syncCurrentConversation()
    }

    private fun buildContextualAgentInput(messages: List<UiMessage>, current: String): String =
        AgentRequestPlanner.contextualModelInput(messages.map { it.role to it.content }, current)

    private fun endsWithAnyQuestionMark(text: String): Boolean =
        text.endsWith("？") || text.endsWith("?")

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
                agentSteps = steps,
            )
            // A placeholder is replaced in place and keeps its id. Otherwise the user turn is
            // appended only if it is not already shown.
            val nextMessages = when {
                placeholderMessageId != null -> it.messages.map { message ->
                    if (message.id == placeholderMessageId) assistantMessage.copy(id = placeholderMessageId) else message
                }
                userAlreadyShown -> it.messages + assistantMessage
                else -> it.messages + UiMessage(role = "user", content = displayInput) + assistantMessage
            }
            it.copy(
                messages = nextMessages,
                isRunningAgentTask = false,
                currentTaskTitle = null,
                agentPendingPlan = null,
                agentPendingMessageId = null,
                agentPendingInput = requestContext.take(1000),
                agentRecentSteps = emptyList(),
                agentPendingMissingFields = emptyList(),
                pendingAgentAction = null,
            )
        }
        syncCurrentConversation()
    }

    private fun buildChatHistory(messages: List<UiMessage>, agentMode: Boolean = false): List<ChatMessage> {
        val history = mutableListOf<ChatMessage>()
        val responseInstruction = responseStyleInstruction()
        var systemPrompt = SYSTEM_PROMPT
        if (agentMode) systemPrompt += "\n\n$AGENT_MODE_PROMPT"
        systemPrompt += "\n\n$responseInstruction"
        history.add(ChatMessage("system", systemPrompt))
        // Only the last ten messages follow the system prompt.
        val recent = messages.takeLast(10)
        // For local models, assistant turns are replayed as raw output with the same prefix used
        // at generation time, falling back to display content when raw is empty.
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

    private fun buildRagChatHistory(messages: List<UiMessage>, question: String, results: List<RagSearchResult>): List<ChatMessage> {
        val history = buildChatHistory(messages, agentMode = false).toMutableList()
        // The question is re-sent below inside the RAG prompt, so a trailing user turn is dropped
        // to avoid sending it twice.
        if (history.isNotEmpty() && history.last().role == "user") {
            history.removeAt(history.lastIndex)
        }
        // Numbering follows groupBy's first-seen order, the same grouping buildRagCitations uses,
        // so [资料n] in the answer matches citation index n.
        val groupedResults = results.groupBy { it.chunk.documentId }
        val context = groupedResults.values.mapIndexed { index, docResults ->
            val first = docResults.first()
            val pages = docResults.mapNotNull { it.chunk.page }.distinct()
            val pageText = if (pages.isEmpty()) "" else "，第${pages.joinToString("、")}页"
            buildString {
                append("[资料${index + 1}：${first.chunk.sourceName}$pageText]\n")
                // At most three chunks per document go into the prompt; the "片段" label appears
                // only when the document has more than one hit.
                docResults.take(3).forEachIndexed { chunkIndex, result ->
                    if (docResults.size > 1) append("片段${chunkIndex + 1}：")
                    append(result.chunk.text)
                    if (chunkIndex < docResults.take(3).lastIndex) append("\n")
                }
            }
        }.joinToString("\n\n")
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
     * Assumes results arrive sorted by score, highest first, since only the first score is treated
     * as the best. Empty input returns empty.
     */
    private fun selectRelevantRagResults(query: String, results: List<RagSearchResult>): List<RagSearchResult> {
        val best = results.firstOrNull()?.score ?: return emptyList()
        val minimum = when {
            isExplicitKnowledgeRequest(query) -> 0.56f
            else -> 0.68f
        }
        if (best < minimum) return emptyList()
        // Keeps hits within 0.10 of the best, never below the minimum. Best 0.80 gives threshold
        // max(0.68, 0.70) = 0.70; an explicit request with best 0.60 gives max(0.56, 0.50) = 0.56.
        val threshold = maxOf(minimum, best - 0.10f)
        return results
            .filter { it.score >= threshold }
            .take(5)
    }

    private fun buildRagCitations(results: List<RagSearchResult>): List<RagCitation> =
        results.groupBy { it.chunk.documentId }.values.mapIndexed { index, docResults ->
            val first = docResults.first()
            RagCitation(
                index = index + 1,
                sourceName = first.chunk.sourceName,
                pages = docResults.mapNotNull { it.chunk.page }.distinct().sorted(),
                preview = docResults.joinToString(" ") { it.chunk.text }
                    .replace(Regex("\\s+"), " ")
                    .trim()
                    .take(220),
                score = docResults.maxOf { it.score },
            )
        }

    private fun isExplicitKnowledgeRequest(query: String): Boolean {
        // Locale.ROOT keeps case folding independent of the device locale.
        val normalized = query.lowercase(Locale.ROOT)
        return listOf(
            "文档", "文件", "资料", "知识库", "这份", "上述", "总结", "概括", "根据",
            "document", "file", "knowledge base", "according to", "summarize",
        ).any { normalized.contains(it) }
    }

    private fun shouldBypassRag(query: String): Boolean {
        // An explicit knowledge request always wins over the greeting and realtime checks.
        if (isExplicitKnowledgeRequest(query)) return false
        val normalized = query.lowercase(Locale.ROOT).trim()
        // Must match the whole trimmed input, so "你好，帮我总结" does not bypass. Keywords match
        // anywhere, so "学习时间" does.
        val greetingPattern = Regex("^(hi|hello|hey|你好|您好|嗨|哈喽|早上好|中午好|晚上好|在吗)[!！,.，。?\\s]*$")
        val generalRealtimeKeywords = listOf(
            "天气", "气温", "下雨", "晴天", "weather", "temperature",
            "几点", "时间", "日期", "新闻", "热搜", "股价", "汇率",
        )
        if (greetingPattern.matches(normalized) || generalRealtimeKeywords.any { normalized.contains(it) }) return true
        return false
    }

    private fun updateAssistantGenerationMetadata(
        messageId: Long,
        enableThinking: Boolean,
        ragSourceCount: Int,
        ragSources: List<RagCitation>,
    ) {
        _uiState.update { state ->
            state.copy(messages = state.messages.map {
                // Only a message that is still streaming gets metadata, so a finished or replaced
                // message with the same id is left alone.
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
     * Thinking mode leaves the tag open for the model to continue; otherwise an empty think block
     * is closed up front.
     */
    private fun generationPrefix(enableThinking: Boolean): String =
        if (enableThinking) "<think>\n" else "<think>\n\n</think>\n\n"

    private fun styledTemperature(base: Float): Float =
        when (_uiState.value.userPreferences.responseStyle) {
            ResponseStyle.STRICT -> 0.2f
            ResponseStyle.BALANCED -> base
            // Base 0.7 becomes 0.98, and base 1.0 is capped at 1.2. STRICT ignores the base
            // entirely.
            ResponseStyle.FREE -> (base + 0.28f).coerceAtMost(1.2f)
        }

}
