package com.meldator.anan

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.meldator.anan.agent.AgentRequestPlanner
import com.meldator.anan.agent.DialAction
import com.meldator.anan.model.ModelManager
import com.meldator.anan.ui.chat.ChatUiState
import com.meldator.anan.ui.chat.ChatViewModel
import java.io.RandomAccessFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen keeps every list item composed, so no test needs to scroll.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class AnanAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val screen = ComposeScreen()
    private lateinit var activity: MainActivity

    /** A model file of the expected size lets the local stand-in engine load, as on a phone. */
    @Before
    fun deployModelFile() {
        ModelManager.getModelFilePath(app).apply {
            parentFile!!.mkdirs()
            RandomAccessFile(this, "rw").use { it.setLength(688_065_920L) }
        }
        activity = screen.launch(MainActivity::class.java)
    }

    private fun awaitModel() = screen.waitUntil(30, "local model ready") {
        // ChatInput's hint while the model is not ready.
        screen.texts().none { "正在加载模型..." in it }
    }

    @Test
    fun launchShowsTheChatScreen() {
        screen.find("你好，用户")
        screen.find("历史对话")
        screen.find("设置")
        screen.find("快速")
        // The first screen as a user sees it, for the README's start command.
        println(screen.texts().filter(String::isNotBlank).joinToString("\n"))
    }

    @Test
    fun aQuestionSentThroughChatInputGetsAReply() {
        awaitModel()
        screen.type("今天适合散步吗")
        screen.click("发送")
        screen.find("今天适合散步吗")
        screen.find("你说的是：今天适合散步吗", seconds = 20)
    }

    @Test
    fun theStopButtonEndsAReplyEarly() {
        awaitModel()
        val question = "请把这一整句话原样复述一遍，越慢越好，我想看看停止按钮是否能及时生效"
        screen.type(question)
        screen.click("发送")
        screen.click("暂停生成")
        screen.waitUntil(what = "stop button gone") { screen.texts().none { "暂停生成" in it } }
        assertTrue(screen.texts().none { "你说的是：$question" in it })
    }

    @Test
    fun aProfileSavedInModelSetupIsListed() {
        screen.click("本地 · MiniCPM5-1B")
        screen.click("管理模型")
        screen.click("添加外部模型")
        screen.click("自定义")
        screen.type("我的模型", field = "名字")
        screen.type("http://localhost:9/v1", field = "Base URL")
        screen.type("echo-1", field = "模型 ID")
        screen.type("sk-test", field = "API Key")
        screen.click("保存")
        screen.find("echo-1 · 未测试")
    }

    @Test
    fun aFolderCreatedFromTheScreenIsListed() {
        screen.click("选择模式")
        screen.click("知识库")
        awaitModel()
        // Sending in RAG mode with no folder chosen opens the folder list instead.
        screen.type("报销流程是什么")
        screen.click("发送")
        screen.type("项目资料", field = "新文件夹名称")
        screen.click("新建")
        screen.find("项目资料 0 个文档", seconds = 10)
    }

    @Test
    fun confirmingAPendingAgentActionStartsItsIntent() {
        // The planner's command parser has its strings hidden in the first commit, so no typed
        // command becomes an action here; the action is put in the state as the planner would.
        val viewModel = ViewModelProvider(activity)[ChatViewModel::class.java]
        val action = DialAction("10086")
        @Suppress("UNCHECKED_CAST")
        val state = ChatViewModel::class.java.getDeclaredField("_uiState").apply { isAccessible = true }
            .get(viewModel) as MutableStateFlow<ChatUiState>
        state.update { it.copy(pendingAgentAction = action, pendingAgentSteps = AgentRequestPlanner.stepsFor(action)) }
        screen.find("等待用户确认")
        screen.click("确认执行")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals("tel:10086", started.dataString)
        screen.find("已打开拨号页面，请确认呼叫。")
    }
}
