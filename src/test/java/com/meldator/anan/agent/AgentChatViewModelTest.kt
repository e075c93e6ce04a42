/*
 * Exercises ChatViewModel.searchLocalFiles against files written into Robolectric's external
 * storage, and reads the reply it adds to the chat. lastReplyAfter notes the message count, runs
 * the call, and then idles the main looper until a new last message exists and has stopped
 * streaming. It fails after ten seconds.
 */
package com.meldator.anan.agent

import android.os.Environment
import android.os.Looper
import com.meldator.anan.ui.chat.ChatViewModel
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentChatViewModelTest {
    private val viewModel = ChatViewModel(RuntimeEnvironment.getApplication())

    /** Idles the main looper until the search placeholder holds its reply. */
    private fun lastReplyAfter(block: () -> Unit): String {
        val before = viewModel.uiState.value.messages.size
        block()
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val messages = viewModel.uiState.value.messages
            // Both checks are needed: the placeholder message appears before its reply is filled
            // in, so checking the count alone could return an empty or partial reply.
            if (messages.size > before && !messages.last().isStreaming) return messages.last().content
            Thread.sleep(20)
        }
        throw AssertionError("no reply within 10 s")
    }

    @Test
    fun searchLocalFilesFindsAFileInSharedStorageOrSaysWhatItLookedFor() {
        val file = File(Environment.getExternalStorageDirectory(), "Documents/2025年终总结.pptx")
            .apply { parentFile!!.mkdirs(); writeText("ppt") }
        File(Environment.getExternalStorageDirectory(), "Download/会议纪要.docx")
            .apply { parentFile!!.mkdirs(); writeText("doc") }

        val found = lastReplyAfter { viewModel.searchLocalFiles("找一下年终总结的PPT") }
        // The reply quotes the matched absolute path in backticks. The docx file has nothing to do
        // with the query, so exactly one match is expected.
        assertTrue(found, found.contains("找到了 1 个匹配文件") && found.contains("`${file.absolutePath}`"))
        // A word that only contains a type word ("rar" in "library") stays a topic, not a file type.
        val library = File(Environment.getExternalStorageDirectory(), "Documents/library.txt").apply { writeText("txt") }
        val word = lastReplyAfter { viewModel.searchLocalFiles("找一下library") }
        assertTrue(word, word.contains("`${library.absolutePath}`"))

        val missing = lastReplyAfter { viewModel.searchLocalFiles("预算 excel") }
        // When nothing matches, the reply restates the topic it parsed and the file types that the
        // word excel expands to.
        assertTrue(missing, missing.startsWith("没有找到符合以下条件的文件：主题“预算”，类型 xls/xlsx/csv。"))
    }
}
