package com.meldator.anan

import android.content.Intent
import com.meldator.anan.model.ModelManager
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnanAppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val screen = ComposeScreen()

    /** A model file of the expected size lets the local stand-in engine load, as on a phone. */
    @Before
    fun deployModelFile() {
        ModelManager.getModelFilePath(app).apply {
            parentFile!!.mkdirs()
            RandomAccessFile(this, "rw").use { it.setLength(688_065_920L) }
        }
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun awaitModel() = screen.waitUntil(10, "local model ready") {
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
        screen.click("选择模式")
        screen.click("Agent")
        screen.type("拨打电话 10086")
        screen.click("发送")
        screen.click("确认执行")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        screen.find("已打开拨号页面")
    }
}
