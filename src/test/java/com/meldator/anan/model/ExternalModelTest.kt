/*
 * Checks the OpenAI-compatible path against a local HTTP server that accepts only the key
 * "test-key". The tests cover how ModelProfileStore keeps profiles and keys, how
 * OpenAiCompatibleClient builds URLs and reads streamed and JSON replies under each auth mode and
 * on errors, and how ChatViewModel saves, answers through and health-tests an external profile.
 * Each test gets a fresh server from the field initialiser and stops it afterwards. profile()
 * points at that server's port, and awaitMain pumps the main looper so view-model work posted
 * there can finish.
 */
package com.meldator.anan.model

import android.os.Looper
import com.meldator.anan.ui.chat.ChatViewModel
import com.meldator.anan.ui.model.ModelConnectionHealth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.OpenAiStandInServer

@RunWith(RobolectricTestRunner::class)
class ExternalModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system pick a free port, which profile() reads back from server.address; the
     * second argument is the only key the server accepts, as the 401 test shows.
     */
    private val server = OpenAiStandInServer.start(0, "test-key")
    private val client = OpenAiCompatibleClient()

    @After
    fun stopServer() = server.stop(0)

    private fun profile(
        vendor: ModelVendor = ModelVendor.CUSTOM,
        authMode: ApiAuthMode = ApiAuthMode.BEARER,
        streamingMode: StreamingMode = StreamingMode.AUTO,
    ) = ModelProfile.external(
        displayName = "替身模型",
        baseUrl = "http://localhost:${server.address.port}/v1",
        modelId = "echo-1",
        id = "stand-in",
        vendor = vendor,
        authMode = authMode,
        authHeaderName = "X-Token",
        streamingMode = streamingMode,
    )

    private fun ask(question: String) = listOf(ChatMessage("system", "你是助手"), ChatMessage("user", question))

    /**
     * Polls rather than blocks: each pass runs queued main-looper tasks so work posted to the main
     * thread can finish, then sleeps 20 ms, and the check fails once 10 s have passed.
     */
    private fun awaitMain(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "$what not reached in 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun storeKeepsProfilesAndKeysForANewInstanceUntilDeleted() {
        // Separate ModelProfileStore instances write and read, so the assertions check what was
        // persisted rather than what one instance holds in memory.
        ModelProfileStore(app).saveExternal(profile(), "sk-1")
        ModelProfileStore(app).setActiveModelId("stand-in")
        val reloaded = ModelProfileStore(app)
        // The built-in LOCAL profile is expected first, followed by the saved one.
        assertEquals(listOf(ModelProfile.LOCAL, profile()), reloaded.loadProfiles())
        assertEquals("sk-1", reloaded.apiKey("stand-in"))
        assertEquals("stand-in", reloaded.activeModelId())

        // Saving under an existing id replaces the profile and its key instead of adding a second
        // entry.
        reloaded.saveExternal(profile().copy(displayName = "改名"), "sk-2")
        assertEquals(listOf("本地 · MiniCPM5-1B", "改名"), ModelProfileStore(app).loadProfiles().map { it.displayName })
        assertEquals("sk-2", ModelProfileStore(app).apiKey("stand-in"))

        reloaded.deleteExternal("stand-in")
        assertEquals(listOf(ModelProfile.LOCAL), ModelProfileStore(app).loadProfiles())
        // After deletion the key lookup is expected to give an empty string.
        assertEquals("", ModelProfileStore(app).apiKey("stand-in"))
    }

    @Test
    fun chatCompletionsUrlJoinsBaseAndEndpointWithOneSlash() {
        // A trailing slash and surrounding spaces are expected to go, and a base that already ends
        // in the endpoint path gets it only once, so all three give the same URL.
        for (base in listOf("http://host/v1", "http://host/v1/", " http://host/v1/chat/completions ")) {
            assertEquals("http://host/v1/chat/completions", client.chatCompletionsUrl(profile().copy(baseUrl = base)))
        }
    }

    @Test
    fun clientReadsStreamedAndJsonRepliesWithTheirReasoning() {
        val tokens = mutableListOf<String>()
        val thinking = StringBuilder()
        val streamed = client.streamChat(
            profile(ModelVendor.DEEPSEEK), "test-key", ask("明天会下雨吗"), 256, 0.7f,
            enableThinking = true, onThinkingToken = { thinking.append(it) },
        ) { tokens += it }
        assertEquals("你说的是：明天会下雨吗", streamed)
        assertTrue(tokens.size > 1)
        assertEquals(streamed, tokens.joinToString(""))
        // The server's reasoning counts the messages and the last question's characters: system
        // plus user makes 2, and 明天会下雨吗 has 6 characters.
        assertTrue(thinking.toString(), thinking.startsWith("对话共有 2 条消息，最后一个问题有 6 个字"))

        val jsonThinking = StringBuilder()
        // NON_STREAMING takes the plain JSON reply path, which is expected to deliver reasoning
        // through onThinkingToken as well.
        val json = client.streamChat(
            profile(ModelVendor.GLM, streamingMode = StreamingMode.NON_STREAMING), "test-key", ask("你好"), 256, 0.7f,
            enableThinking = true, onThinkingToken = { jsonThinking.append(it) },
        ) {}
        assertEquals("你说的是：你好", json)
        assertTrue(jsonThinking.toString(), jsonThinking.startsWith("对话共有 2 条消息"))
        // Without thinking asked for, no reasoning comes back.
        assertEquals("你说的是：你好", client.completeChat(profile(), "test-key", ask("你好"), 64))
    }

    @Test
    fun everyAuthModeCarriesTheKeyAndAWrongKeyFailsWith401() {
        // The key placement for each ApiAuthMode must be accepted, including CUSTOM_HEADER under
        // the profile's X-Token header name.
        for (mode in listOf(ApiAuthMode.BEARER, ApiAuthMode.API_KEY_HEADER, ApiAuthMode.CUSTOM_HEADER)) {
            assertTrue(client.testConnection(profile(authMode = mode), "test-key").startsWith("你说的是"))
        }
        // A rejected key surfaces as IllegalStateException whose message starts with the HTTP
        // status and carries the server's error text.
        val error = assertThrows(IllegalStateException::class.java) { client.testConnection(profile(), "wrong-key") }
        assertTrue(error.message!!, error.message!!.startsWith("401") && "Incorrect API key provided" in error.message!!)
    }

    @Test
    fun chatViewModelAnswersThroughTheSavedExternalProfile() {
        val viewModel = ChatViewModel(app)
        assertTrue(viewModel.saveExternalModel(profile(), "test-key"))
        assertEquals("stand-in", viewModel.uiState.value.activeModelProfile.id)

        viewModel.sendMessage("明天会下雨吗")
        awaitMain("reply") {
            // Both conditions are needed: the reply counts as done only once it has stopped
            // streaming and holds text.
            viewModel.uiState.value.messages.lastOrNull()?.let { !it.isStreaming && it.content.isNotEmpty() } == true
        }
        assertEquals("你说的是：明天会下雨吗", viewModel.uiState.value.messages.last().content)
    }

    @Test
    fun testConnectionMarksHealthAndABlankKeyKeepsTheStoredOne() {
        val viewModel = ChatViewModel(app)
        viewModel.saveExternalModel(profile(), "test-key")
        // A blank key on save keeps the stored one, as the next assertion checks.
        assertTrue(viewModel.saveExternalModel(profile().copy(displayName = "改名"), ""))
        assertEquals("test-key", ModelProfileStore(app).apiKey("stand-in"))
        viewModel.testExternalModel("stand-in")
        awaitMain("SUCCESS") { viewModel.uiState.value.modelConnectionHealth["stand-in"] == ModelConnectionHealth.SUCCESS }

        // Saving with a different key resets health to UNTESTED, so the following test has to
        // reach FAILURE afresh.
        viewModel.saveExternalModel(profile(), "wrong-key")
        assertEquals(ModelConnectionHealth.UNTESTED, viewModel.uiState.value.modelConnectionHealth["stand-in"])
        viewModel.testExternalModel("stand-in")
        awaitMain("FAILURE") { viewModel.uiState.value.modelConnectionHealth["stand-in"] == ModelConnectionHealth.FAILURE }
    }
}
