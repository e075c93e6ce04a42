/*
 * Drives a LlamaModel for two agent steps: a thinking-enabled plan summary and a
 * grammar-constrained tool-routing decision. Both build a chat prompt with applyChatTemplate and
 * run generate with a token budget clamped by AgentPlanningBudget. Each ignores streamed tokens
 * and keeps only the full response passed to onComplete. Plan output then goes through
 * visiblePlan, and routing output through AgentToolCatalog.parseModelDecision. isUsefulPlanSummary
 * is a separate filter that decides whether a plan summary is worth keeping.
 */
package com.meldator.anan.agent

import com.meldator.anan.model.ChatMessage
import com.meldator.anan.model.LlamaModel
import java.time.LocalDateTime

internal object AgentModelRouter {
    fun planSummary(
        model: LlamaModel,
        input: String,
        maxTokens: Int
    ): String {
        val prompt = model.applyChatTemplate(
            messages = listOf(
                ChatMessage(
                    "system",
                    "你是 Anan 的任务规划器。先在内部分析目标、依赖关系和缺失信息，" +
                        "最后只输出一段不超过四步的简洁行动摘要。不要声称已经执行，不要输出工具 JSON。"
                ),
                ChatMessage("user", input)
            ),
            enableThinking = true
        )
        // A blank template result skips generation and returns an empty summary.
        if (prompt.isBlank()) return ""
        // This is read right after generate returns. If onComplete has not set it by then, the
        // plan is empty.
        var rawOutput = ""
        model.generate(
            prompt = prompt,
            maxTokens = AgentPlanningBudget.clamp(maxTokens),
            temperature = 0.2f,
            topP = 0.9f,
            repeatPenalty = 1.05f,
            grammar = null,
            callback = object : LlamaModel.GenerationCallback {
                override fun onToken(token: String) = Unit
                override fun onComplete(fullResponse: String) { rawOutput = fullResponse }
            }
        )
        return visiblePlan(rawOutput)
    }

    fun route(
        model: LlamaModel,
        input: String,
        now: LocalDateTime = LocalDateTime.now(),
        maxTokens: Int = 192
    ): AgentAction? {
        val decision = routeDecision(model, input, now, maxTokens)
        // Any decision other than an action, such as a clarify or NoTool decision, becomes null
        // here.
        return (decision as? AgentRouteDecision.Action)?.action
    }

    fun routeDecision(
        model: LlamaModel,
        input: String,
        now: LocalDateTime = LocalDateTime.now(),
        maxTokens: Int = 192,
        likelyAction: Boolean = false
    ): AgentRouteDecision {
        // likelyAction allows a second attempt, and that attempt appends a nudge to reconsider the
        // tools before answering none. Attempt 0 always uses the input unchanged.
        repeat(if (likelyAction) 2 else 1) { attempt ->
            val routingInput = if (attempt == 0) input else buildString {
                append(input).append('\n')
                append('\n')
                append("这是一个很可能需要手机执行操作的口语请求。请重新检查可用工具；")
                append("若仍缺少信息请选择 clarify，不要轻易选择 none。")
            }
            val prompt = model.applyChatTemplate(
                messages = listOf(
                    ChatMessage("system", AgentToolCatalog.systemPrompt(now)),
                    ChatMessage("user", routingInput)
                ),
                enableThinking = false
            )
            // This returns from routeDecision itself, not just from the current attempt.
            if (prompt.isBlank()) return AgentRouteDecision.NoTool

            var rawOutput = ""
            model.generate(
                prompt = prompt,
                maxTokens = AgentPlanningBudget.clamp(maxTokens),
                temperature = 0f,
                topP = 1f,
                repeatPenalty = 1f,
                grammar = AgentToolCatalog.grammar,
                callback = object : LlamaModel.GenerationCallback {
                    override fun onToken(token: String) = Unit
                    override fun onComplete(fullResponse: String) { rawOutput = fullResponse }
                }
            )
            val decision = AgentToolCatalog.parseModelDecision(rawOutput)
            // Any decision other than NoTool, including clarify, returns at once; only NoTool
            // leads to the retry or the final fallback.
            if (decision !is AgentRouteDecision.NoTool) return decision
        }
        return AgentRouteDecision.NoTool
    }

    /**
     * Closed think blocks are removed first, then anything before a leftover "</think>" is
     * dropped; if none remains, substringAfterLast keeps the whole string. For example,
     * "<think>x</think> Step 1\n Step 2" becomes "Step 1 Step 2", capped at 800 characters.
     */
    internal fun visiblePlan(output: String): String =
        output.replace(Regex("<think>.*?</think>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), "")
            .substringAfterLast("</think>")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(800)

    internal fun isUsefulPlanSummary(summary: String): Boolean {
        val normalized = summary.trim().lowercase()
        // visiblePlan allows up to 800 characters, but summaries longer than 300 are rejected
        // here.
        if (normalized.length !in 8..300) return false
        val refusalSignals = listOf(
            "as an ai",
            "i can't",
            "i cannot",
            "don't have direct access",
            "cannot access",
            "don't have the ability",
            "do not have the ability",
            "don't have access",
            "do not have access",
            "i can only",
            "external files",
            "personal documents",
            "please provide",
            "would need to know",
            "无法访问",
            "不能访问",
            "做不到",
            "无法直接"
        )
        // Refusal phrases are checked before planning words, so "i cannot search" is rejected even
        // though it contains "search".
        if (refusalSignals.any(normalized::contains)) return false
        val planningSignals = listOf(
            "先", "然后", "再", "检索", "搜索", "查找", "打开", "分享", "确认",
            "first", "then", "search", "find", "open", "share", "check", "verify"
        )
        // Matching is by substring, so a word like "authentic" counts because it contains "then".
        return planningSignals.any(normalized::contains)
    }
}
