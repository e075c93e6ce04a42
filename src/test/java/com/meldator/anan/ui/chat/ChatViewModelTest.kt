/*
 * Drives ChatViewModel through its public calls for quick, deep-think, RAG and agent modes,
 * conversations and backend choice. Private rules are reached by reflection: thinking-tag parsing,
 * emoji stripping, reference cleanup and RAG result selection. readyViewModel places a model file
 * of the accepted size and waits until the model is ready, and await pumps the main looper until a
 * condition holds. Every view model made here is recorded so its scope can be cancelled after each
 * test.
 */
package com.meldator.anan.ui.chat

import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.meldator.anan.model.ActiveInferenceBackend
import com.meldator.anan.model.InferenceBackendPreference
import com.meldator.anan.model.ModelManager
import com.meldator.anan.rag.KnowledgeChunk
import com.meldator.anan.rag.RagSearchResult
import java.io.RandomAccessFile
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds every view model from newViewModel so cancelJobs can stop each one's coroutines after
     * the test.
     */
    private val viewModels = mutableListOf<ChatViewModel>()

    @After
    fun cancelJobs() = viewModels.forEach { it.viewModelScope.cancel() }

    private fun newViewModel() = ChatViewModel(app).also(viewModels::add)

    /** A model file of the expected size lets the local stand-in engine load, as on a phone. */
    private fun readyViewModel(): ChatViewModel {
        ModelManager.getModelFilePath(app).apply {
            parentFile!!.mkdirs()
            RandomAccessFile(this, "rw").use { it.setLength(688_065_920L) }
        }
        return newViewModel().also { vm -> await { vm.uiState.value.isModelReady } }
    }

    private fun await(seconds: Int = 10, condition: () -> Boolean) {
        // Runs seconds × 100 passes of 10 ms each, so the default of 10 gives about 10 s.
        repeat(seconds * 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met in $seconds s")
    }

    private fun ChatViewModel.reply(text: String): UiMessage {
        sendMessage(text)
        // Waits until generation has finished, then returns the last message, which is the reply.
        await { !uiState.value.isGenerating }
        return uiState.value.messages.last()
    }

    /**
     * Finds the private method by name alone, so the name must not be overloaded; invoke unboxes
     * the arguments, and the result is cast unchecked to T.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> ChatViewModel.rule(name: String, vararg args: Any): T =
        ChatViewModel::class.java.declaredMethods.single { it.name == name }
            .apply { isAccessible = true }.invoke(this, *args) as T

    @Test
    fun quickModeStreamsAReplyWithoutEmojiAndCountsUsage() {
        val vm = readyViewModel()
        // Surrounding spaces are trimmed; the emoji stays in the user message and the conversation
        // title but is absent from the reply.
        val reply = vm.reply("  散步好吗😀 ")
        val state = vm.uiState.value
        assertEquals(listOf("散步好吗😀", "你说的是：散步好吗"), state.messages.map { it.content })
        assertFalse(reply.isStreaming)
        assertEquals("", reply.thinkingContent)
        assertEquals(listOf("散步好吗😀"), state.conversations.map { it.title })
        assertTrue(state.userPreferences.estimatedTokens > 0)
    }

    @Test
    fun stopKeepsThePartialReplyAndRecordsNoUsage() {
        val vm = readyViewModel()
        val question = "请把这一整句话原样复述一遍，越慢越好，我想看看停止按钮是否能及时生效"
        vm.sendMessage(question)
        // Waits only until some reply text exists, so the stop falls mid-reply.
        await { vm.uiState.value.messages.last().content.isNotEmpty() }
        vm.stopGeneration()
        val stopped = vm.uiState.value.messages.last()
        // Waits 300 ms and idles again, so any token or usage update arriving after the stop would
        // show in the checks below.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        val state = vm.uiState.value
        assertFalse(state.isGenerating)
        assertFalse(stopped.isStreaming)
        // The partial reply is shorter than the full echo, stays as the last message, and no
        // tokens are counted for it.
        assertTrue(stopped.content.length < "你说的是：$question".length)
        assertEquals(stopped, state.messages.last())
        assertEquals(0L, state.userPreferences.estimatedTokens)
    }

    @Test
    fun conversationsAreSuggestedRestoredSelectedAndDeleted() {
        val vm = readyViewModel()
        vm.reply("帮我想一个周末的计划")
        val id = vm.uiState.value.currentConversationId!!
        vm.newConversation()
        vm.uiState.value.let {
            assertTrue(it.messages.isEmpty())
            assertNull(it.currentConversationId)
            // After a new conversation, the previous question leads the welcome suggestions, which
            // hold 3 distinct entries.
            assertEquals("帮我想一个周末的计划", it.welcomeSuggestions.first())
            assertEquals(3, it.welcomeSuggestions.distinct().size)
        }
        // Waits for the store to hold both messages before a second view model reads it.
        await { ConversationStore(app).load().singleOrNull()?.messages?.size == 2 }

        val restored = newViewModel()
        assertEquals(listOf(id), restored.uiState.value.conversations.map { it.id })
        // The restored view model lists the conversation but shows no messages until it is
        // selected.
        assertTrue(restored.uiState.value.messages.isEmpty())
        restored.selectConversation(id)
        assertEquals(id, restored.uiState.value.currentConversationId)
        assertEquals(
            listOf("帮我想一个周末的计划", "你说的是：帮我想一个周末的计划"),
            restored.uiState.value.messages.map { it.content },
        )
        restored.deleteConversation(id)
        assertTrue(restored.uiState.value.messages.isEmpty())
        assertTrue(restored.uiState.value.conversations.isEmpty())
        await { ConversationStore(app).load().isEmpty() }
    }

    @Test
    fun modesCycleAndDeepThinkSplitsThinkingFromTheAnswer() {
        val vm = readyViewModel()
        // Four cycles pass through each of the four modes once and end on QUICK, the start;
        // thinking is on only for DEEP_THINK and RAG.
        val seen = List(4) { vm.cycleChatMode(); vm.uiState.value.run { chatMode to enableThinking } }
        assertEquals(
            listOf(ChatMode.DEEP_THINK to true, ChatMode.RAG to true, ChatMode.AGENT to false, ChatMode.QUICK to false),
            seen,
        )
        vm.selectChatMode(ChatMode.DEEP_THINK)
        val reply = vm.reply("为什么天空是蓝色的")
        assertTrue(reply.usedThinkingMode)
        assertTrue(reply.thinkingContent, reply.thinkingContent.startsWith("对话共有"))
        assertEquals("你说的是：为什么天空是蓝色的", reply.content)
    }

    @Test
    fun ragAsksForAFolderThenAnswersOnlyFromIt() {
        val vm = readyViewModel()
        vm.selectChatMode(ChatMode.RAG)
        vm.sendMessage("报销流程是什么")
        // With no folder selected, the message is refused with an error and nothing is added to
        // the chat.
        assertEquals("请先选择一个 RAG 知识库", vm.uiState.value.error)
        assertTrue(vm.uiState.value.messages.isEmpty())

        vm.createKnowledgeFolder("项目资料")
        // Creating a folder selects it and clears the earlier error.
        await { vm.uiState.value.selectedRagFolderId != null }
        assertEquals(listOf("项目资料"), vm.uiState.value.knowledgeFolders.map { it.name })
        assertNull(vm.uiState.value.error)
        val reply = vm.reply("报销流程是什么")
        // An empty folder gets the fixed reply for content not found.
        assertTrue(reply.content, reply.content.startsWith("我在当前知识库中没有找到足够可靠的相关内容"))
    }

    @Test
    fun agentAsksForMissingDetails() {
        // No ready model is needed here: the agent's follow-up questions are checked right after
        // sendMessage, without waiting.
        val vm = newViewModel()
        vm.selectChatMode(ChatMode.AGENT)
        vm.sendMessage("帮我发个短信")
        assertEquals("你想把短信发给哪个号码，内容是什么？", vm.uiState.value.messages.last().content)
        assertEquals("帮我发个短信", vm.uiState.value.pendingAgentRequest)
        vm.sendMessage("13800138000")
        assertEquals("短信内容是什么？", vm.uiState.value.messages.last().content)
        // Each answer is appended to the pending request after a newline and 用户补充：, and two
        // questions with two answers make 4 messages.
        assertEquals("帮我发个短信\n用户补充：13800138000", vm.uiState.value.pendingAgentRequest)
        assertEquals(4, vm.uiState.value.messages.size)
    }

    @Test
    fun backendFallsBackToCpuAndTheChoiceIsKept() {
        val failed = newViewModel()
        // Without a model file, loading ends with the deployment error and status, and the model
        // is not ready.
        await { !failed.uiState.value.isModelLoading }
        assertEquals("本地模型文件部署失败，请确认设备有足够的可用空间", failed.uiState.value.error)
        assertEquals("本地模型部署失败", failed.uiState.value.modelLoadStatus)
        assertFalse(failed.uiState.value.isModelReady)

        val vm = readyViewModel()
        assertEquals(ActiveInferenceBackend.CPU, vm.uiState.value.activeBackend)
        // Asking for GPU reloads the model; here it ends on CPU with the fallback status, while
        // the GPU preference is kept for a new view model.
        vm.setBackendPreference(InferenceBackendPreference.GPU)
        await { vm.uiState.value.isModelReady }
        assertEquals("GPU 加载失败，已切换到 CPU", vm.uiState.value.modelLoadStatus)
        assertEquals(ActiveInferenceBackend.CPU, vm.uiState.value.activeBackend)
        assertEquals(InferenceBackendPreference.GPU, newViewModel().uiState.value.backendPreference)
    }

    @Test
    fun thinkingTagsEmojiAndReferenceRules() {
        val vm = newViewModel()
        // Text inside think tags becomes thinking and the rest joins as the answer; an unclosed
        // tag makes everything after it thinking, and with no tag the thinking is empty.
        assertEquals("x" to "ab", vm.rule<Pair<String, String>>("parseThinkingContent", "a<think>x</think>b"))
        assertEquals("xy" to "a", vm.rule<Pair<String, String>>("parseThinkingContent", "a<think>xy"))
        assertEquals("" to "plain", vm.rule<Pair<String, String>>("parseThinkingContent", "plain"))
        // The keycap 1️⃣ keeps its digit, while the face, the heart with its variation selector
        // and the joined family sequence are removed.
        assertEquals("abc1", vm.rule<String>("stripEmoji", "a😀b❤️c1️⃣👨‍👩‍👧"))
        // With 2 sources, [资料3] is dropped and [资料 2] kept as written; with 1 source, 资料三 and [资料
        // 1] both become 1 without a space; with 0, [资料9] is left as it is.
        assertEquals("见与[资料 2]", vm.rule<String>("sanitizeRagReferences", "见[资料3]与[资料 2]", 2))
        assertEquals("资料1说[资料1]", vm.rule<String>("sanitizeRagReferences", "资料三说[资料 1]", 1))
        assertEquals("[资料9]", vm.rule<String>("sanitizeRagReferences", "[资料9]", 0))
    }

    @Test
    fun ragKeepsOnlyCloseHitsAndSkipsSmallTalk() {
        val vm = newViewModel()
        // kept passes the rule one search result per score and returns, in order, the scores of
        // the results it keeps.
        fun kept(query: String, vararg scores: Float) = vm.rule<List<RagSearchResult>>(
            "selectRelevantRagResults",
            query,
            scores.mapIndexed { i, score ->
                RagSearchResult(KnowledgeChunk("c$i", "d$i", "f", "a.txt", null, i, "t", FloatArray(0)), score)
            },
        ).map { it.score }
        // For a plain query, 0.8, 0.75 and 0.71 are kept and 0.69 is dropped, and 0.6 with 0.5 are
        // both dropped; a query asking about the documents keeps 0.6 and 0.57, and six hits at 0.9
        // are cut to 5.
        assertEquals(listOf(0.8f, 0.75f, 0.71f), kept("报销流程", 0.8f, 0.75f, 0.71f, 0.69f))
        assertEquals(emptyList<Float>(), kept("报销流程", 0.6f, 0.5f))
        assertEquals(listOf(0.6f, 0.57f), kept("根据文档说说报销流程", 0.6f, 0.57f, 0.5f))
        assertEquals(5, kept("报销", 0.9f, 0.9f, 0.9f, 0.9f, 0.9f, 0.9f).size)
        // Greetings and weather questions skip retrieval, but a greeting followed by a document
        // request does not.
        assertTrue(vm.rule("shouldBypassRag", "你好！"))
        assertTrue(vm.rule("shouldBypassRag", "明天天气怎么样"))
        assertFalse(vm.rule("shouldBypassRag", "你好，帮我总结这份文档"))
    }
}
