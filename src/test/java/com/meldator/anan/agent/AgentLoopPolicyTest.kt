/*
 * Tests the decisions AgentLoopPolicy makes during a multi-round agent run. These cover how many
 * rounds a reasoning strength allows, when a repeated tool call is refused, and how a successful
 * search observation supplies the file path for the next open or share step and for the closing
 * message. run builds a state at round 1 of 4 that holds the given observations.
 */
package com.meldator.anan.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AgentLoopPolicyTest {
    private val path = "/storage/emulated/0/Download/合同.pdf"
    private val found = AgentObservation(
        tool = "search_local_files",
        success = true,
        summary = "找到 1 个匹配文件",
        data = "合同.pdf | $path"
    )

    private fun run(goal: String, vararg observations: AgentObservation) =
        AgentRunState(goal = goal, round = 1, maxRounds = 4, observations = observations.toList())

    @Test
    fun roundsFollowReasoningStrengthAndRepeatedCallsStop() {
        // Round limits are clamped: -1 and 0 give 2, 2 gives 4, and both 4 and 9 give 6.
        assertEquals(listOf(2, 2, 4, 6, 6), listOf(-1, 0, 2, 4, 9).map(AgentLoopPolicy::maxRounds))
        val signature = AgentToolCatalog.signatureFor(OpenLocalFileAction(path))
        assertTrue(AgentLoopPolicy.maySchedule(signature, listOf(signature)))
        // A call that has already been scheduled once may run again, but one already scheduled
        // twice is refused, even when other calls came in between.
        assertFalse(AgentLoopPolicy.maySchedule(signature, listOf(signature, "dial:10086", signature)))
    }

    @Test
    fun searchResultGroundsTheNextStepAndTheCompletion() {
        val shareGoal = "找到合同PDF然后分享给同事"
        assertFalse(AgentLoopPolicy.shouldCompleteAfterObservation(run(shareGoal, found)))
        assertEquals(path, (AgentLoopPolicy.groundedNextAction(run(shareGoal, found)) as ShareLocalFileAction).absolutePath)
        assertEquals(path, (AgentLoopPolicy.groundedNextAction(run("找到合同后打开", found)) as OpenLocalFileAction).absolutePath)
        // A failed search supplies no path, so no next action can be derived from it.
        assertNull(AgentLoopPolicy.groundedNextAction(run(shareGoal, found.copy(success = false))))
        assertTrue(AgentLoopPolicy.continuationInput(run(shareGoal, found)).contains("data=合同.pdf | $path"))

        val opened = AgentObservation("open_local_file", true, "已打开")
        assertEquals("已根据检索结果把目标文件交给兼容应用打开。", AgentLoopPolicy.completionMessage(run(shareGoal, found, opened)))
        // The completion message needs the follow-up tool to succeed; a failed open leaves it
        // null.
        assertNull(AgentLoopPolicy.completionMessage(run(shareGoal, found, opened.copy(success = false))))
        // A single-step goal ends as soon as its tool has reported.
        assertTrue(AgentLoopPolicy.shouldCompleteAfterObservation(run("设置明早七点的闹钟", AgentObservation("set_alarm", true, "ok"))))
        assertTrue(AgentLoopPolicy.isInternalCompletionQuestion("任务已经完成了吗？"))
        assertFalse(AgentLoopPolicy.isInternalCompletionQuestion("你想把文件分享给谁？"))
    }
}
