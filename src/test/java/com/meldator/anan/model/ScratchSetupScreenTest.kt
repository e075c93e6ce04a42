package com.meldator.anan.model

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.meldator.anan.ComposeScreen
import com.meldator.anan.ui.model.ExternalModelSetupScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchSetupScreenTest {
    @Test
    fun setupScreenSaves() {
        val saved = mutableListOf<Triple<ModelProfile, String, Boolean>>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ExternalModelSetupScreen(null, {}) { p, k, t -> saved += Triple(p, k, t); true } }
        val screen = ComposeScreen()
        println("PICKER: " + screen.texts())
        screen.click("DeepSeek")
        println("EDITOR: " + screen.texts())
        screen.type("sk-x", field = "API Key")
        screen.click("连接测试")
        println("SAVED1: $saved")
        screen.click("返回")
        screen.click("自定义")
        println("CUSTOM: " + screen.texts())
        screen.type("我的模型", field = "名字")
        screen.type("http://localhost:9/v1", field = "Base URL")
        screen.type("echo-1", field = "模型 ID")
        screen.type("sk-test", field = "API Key")
        screen.click("保存")
        println("SAVED2: $saved")
        assertEquals(2, saved.size)
    }
}
