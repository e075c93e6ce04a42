/*
 * Decides how the agent loop proceeds from an AgentRunState: how many rounds a reasoning strength
 * allows, whether a repeated tool call may be scheduled, when to stop after tool results, and what
 * to do next. All functions are stateless and read only their arguments. continuationInput turns
 * the goal, plan summary and numbered observations into the next model prompt. groundedNextAction
 * and completionMessage both look only at the last observation.
 */
package com.meldator.anan.agent

internal object AgentLoopPolicy {
    private const val MAX_IDENTICAL_CALLS = 2

    fun maxRounds(reasoningStrength: Int): Int =
        when (reasoningStrength.coerceIn(0, 4)) {
            0 -> 2
            1 -> 3
            2 -> 4
            3 -> 5
            else -> 6
        }

    /**
     * A signature is allowed while it appears fewer than two times in history, so the third
     * identical call is refused.
     */
    fun maySchedule(signature: String, history: List<String>): Boolean =
        history.count { it == signature } < MAX_IDENTICAL_CALLS

    fun shouldCompleteAfterObservation(state: AgentRunState): Boolean =
        state.observations.isNotEmpty() && !AgentRequestPlanner.requiresPlanning(state.goal)

    fun isInternalCompletionQuestion(question: String): Boolean {
        val normalized = question.trim().lowercase()
        val isQuestion = normalized.endsWith("？") || normalized.endsWith("?")
        // Because && binds tighter than ||, the first two phrase pairs must both appear in the
        // text. The result is true only if the text also ends with a full-width or ASCII question
        // mark.
        return isQuestion &&
            (normalized.contains("任务") && normalized.contains("完成") ||
                normalized.contains("其他信息") && normalized.contains("补充") ||
                normalized.contains("是否还需要") ||
                normalized.contains("是否需要继续") ||
                normalized.contains("还有什么需要") ||
                normalized.contains("has the task been completed") ||
                normalized.contains("any other information"))
    }

    fun continuationInput(state: AgentRunState): String = buildString {
        // The goal is capped at 1000 characters and the plan at 800, while observations are added
        // in full through compactText.
        append("原始任务：").append(state.goal.take(1000)).append('\n')
        if (state.planSummary.isNotBlank()) {
            append("行动规划摘要：").append(state.planSummary.take(800)).append('\n')
        }
        append("已执行的工具结果：").append('\n')
        state.observations.forEachIndexed { index, observation ->
            append("${index + 1}. ").append(observation.compactText()).append('\n')
        }
        append("请根据真实结果决定下一步。").append('\n')
        append("任务已经完成时返回 final；缺少用户信息时返回 clarify；否则只选择一个下一工具。")
            .append('\n')
        append("不得重复已经成功完成的操作。")
    }

    fun groundedNextAction(state: AgentRunState): AgentAction? {
        val observation = state.observations.lastOrNull() ?: return null
        if (!observation.success || observation.tool != "search_local_files") return null
        // Lines without " | " yield an empty string and are skipped, so the first usable path
        // wins. For example, "a.pdf | /sdcard/a.pdf" gives "/sdcard/a.pdf".
        val firstPath = observation.data.orEmpty()
            .lineSequence()
            .mapNotNull { line -> line.substringAfter(" | ", "").trim().takeIf(String::isNotBlank) }
            .firstOrNull() ?: return null
        val goal = state.goal.lowercase()
        // Share words are checked before open words, so a goal containing both produces a share
        // action.
        return when {
            listOf("分享", "发送", "转发", "share", "send", "forward").any(goal::contains) ->
                ShareLocalFileAction(firstPath)
            listOf("打开", "查看", "open", "view").any(goal::contains) ->
                OpenLocalFileAction(firstPath)
            else -> null
        }
    }

    fun completionMessage(state: AgentRunState): String? {
        val observation = state.observations.lastOrNull() ?: return null
        // Only a successful open or share result yields a message; any other tool gives null.
        if (!observation.success) return null
        return when (observation.tool) {
            "open_local_file" -> "已根据检索结果把目标文件交给兼容应用打开。"
            "share_local_file" -> "已根据检索结果打开 Android 分享面板。"
            else -> null
        }
    }
}
