/*
 * Checks under Robolectric how AgentActionExecutor.execute turns each agent action into a started
 * Android intent, and which result message it reports. The started helper asserts success and then
 * pops the activity that Robolectric recorded, so the intents are inspected one by one. The other
 * tests cover failures: no app to handle the action, the web fallback for navigation, and file
 * actions that accept only readable files in shared storage, which are handed out through the
 * app's file provider authority.
 */
package com.meldator.anan.agent

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.Settings
import java.io.File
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
class AgentActionExecutorTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Asserts that execute reported launched=true with exactly this message, then returns the next
     * intent the shadow application recorded. Call it once per execute so each intent stays paired
     * with its action.
     */
    private fun started(action: AgentAction, message: String): Intent {
        assertEquals(AgentExecutionResult(true, message), AgentActionExecutor.execute(app, action))
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun actionsBecomeTheirSystemIntents() {
        started(SetAlarmAction(7, 5, "起床"), "已交给系统时钟创建闹钟。").run {
            assertEquals(AlarmClock.ACTION_SET_ALARM, action)
            assertEquals(listOf(7, 5), listOf(getIntExtra(AlarmClock.EXTRA_HOUR, -1), getIntExtra(AlarmClock.EXTRA_MINUTES, -1)))
            assertEquals("起床", getStringExtra(AlarmClock.EXTRA_MESSAGE))
            // The intent carries FLAG_ACTIVITY_NEW_TASK because it is started from an Application
            // context, not from an activity.
            assertTrue(flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        started(SetTimerAction(1800, "收衣服"), "已交给系统时钟启动倒计时。").run {
            assertEquals(AlarmClock.ACTION_SET_TIMER to 1800, action to getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
        }
        started(CalendarEventAction("项目周会", 1_000L, 3_601_000L), "已打开日历，请确认保存日程。").run {
            assertEquals(Intent.ACTION_INSERT to CalendarContract.Events.CONTENT_URI, action to data)
            assertEquals("项目周会", getStringExtra(CalendarContract.Events.TITLE))
            assertEquals(3_601_000L, getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        }
        started(DialAction("13800000000"), "已打开拨号页面，请确认呼叫。").run {
            assertEquals(Intent.ACTION_DIAL to "tel:13800000000", action to data.toString())
        }
        // With no recipient, the SMS intent still uses the smsto scheme with an empty number, and
        // the text goes into the sms_body extra.
        started(ComposeSmsAction(null, "我晚点到"), "已打开短信应用，请确认发送。").run {
            assertEquals(Intent.ACTION_SENDTO to "smsto:", action to data.toString())
            assertEquals("我晚点到", getStringExtra("sms_body"))
        }
        started(ComposeEmailAction("wang@example.com", "周报", "见附件"), "已打开邮件应用，请确认发送。").run {
            assertEquals(listOf("mailto", "wang@example.com", "周报"), listOf(data!!.scheme, data!!.schemeSpecificPart, getStringExtra(Intent.EXTRA_SUBJECT)))
        }
        started(OpenUrlAction("https://www.example.com/news"), "已打开网页。").run {
            assertEquals(Intent.ACTION_VIEW to "https://www.example.com/news", action to data.toString())
        }
        started(WebSearchAction("杭州 天气"), "已使用浏览器搜索“杭州 天气”。").run {
            // The search words are percent-encoded as UTF-8 into the wd parameter, and the space
            // becomes %20 rather than a plus.
            assertEquals("https://www.baidu.com/s?wd=%E6%9D%AD%E5%B7%9E%20%E5%A4%A9%E6%B0%94", data.toString())
        }
        // Sharing wraps the send intent in a chooser, so the text is on the inner intent found
        // under EXTRA_INTENT.
        started(ShareTextAction("明天见"), "已打开系统分享面板。").run {
            assertEquals(Intent.ACTION_CHOOSER, action)
            assertEquals("明天见", getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        }
        started(OpenSettingsAction(SettingsDestination.WIFI), "已打开Wi-Fi 设置。").run {
            assertEquals(Settings.ACTION_WIFI_SETTINGS, action)
        }
        // The app-details destination points at this app's own package URI, and the label passed
        // in appears in the message.
        started(OpenSettingsAction(SettingsDestination.APP_DETAILS, "Anan 应用设置"), "已打开Anan 应用设置。").run {
            assertEquals("package:${app.packageName}", data.toString())
        }
        // Map search is sent directly to the map app's package, with the search words in the
        // keywords query parameter.
        started(AmapSearchAction("咖啡店"), "已在高德地图中搜索附近的“咖啡店”。").run {
            assertEquals("com.autonavi.minimap" to "咖啡店", `package` to data!!.getQueryParameter("keywords"))
        }
    }

    @Test
    fun missingAppGivesFailureOrTheWebFallback() {
        // With checkActivities(true), Robolectric refuses to start intents that no registered
        // activity handles, so execute takes its missing-app path.
        shadowOf(app).checkActivities(true)
        assertEquals(
            AgentExecutionResult(false, "手机上没有可处理这个操作的应用。"),
            AgentActionExecutor.execute(app, DialAction("10086"))
        )
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(AgentActionExecutor.execute(app, SearchLocalFilesAction("合同")).launched)

        // Without Amap installed, navigation opens Amap's web page in a browser.
        val browser = ComponentName("com.example.browser", "com.example.browser.Main")
        // Registers a fake browser for https VIEW intents, so that only the web fallback has a
        // handler.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            browser,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            }
        )
        val navigation = AgentActionExecutor.execute(app, AmapNavigationAction("首都机场"))
        assertEquals(AgentExecutionResult(true, "未检测到高德地图，已打开高德网页版搜索目的地。"), navigation)
        // The fallback opens the map service's web host with the destination in the keyword query
        // parameter.
        shadowOf(app).nextStartedActivity.data!!.run {
            assertEquals("uri.amap.com" to "首都机场", authority to getQueryParameter("keyword"))
        }
    }

    @Test
    fun onlyReadableFilesInSharedStorageAreOpenedOrShared() {
        val shared = File(Environment.getExternalStorageDirectory(), "Download/合同.pdf")
            .apply { parentFile!!.mkdirs(); writeText("pdf") }
        started(OpenLocalFileAction(shared.path), "已使用兼容应用打开“合同.pdf”。").run {
            // The file is passed as a content URI under the app's files authority, with a read
            // grant, rather than as a file URI.
            assertEquals(Intent.ACTION_VIEW to "com.meldator.anan.files", action to data!!.authority)
            assertTrue(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        started(ShareLocalFileAction(shared.path), "已打开“合同.pdf”的系统分享面板。").run {
            val send = getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("com.meldator.anan.files", send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.authority)
        }

        // All four rejected paths get the same message: a private app file, another app's data
        // folder, a path that climbs out with '..', and a file that does not exist.
        val refused = AgentExecutionResult(false, "文件不存在、不可读取，或不在允许访问的共享存储中。")
        val private = File(app.filesDir, "secret.txt").apply { writeText("x") }
        val appData = File(Environment.getExternalStorageDirectory(), "Android/data/com.tencent.mm/a.pdf")
            .apply { parentFile!!.mkdirs(); writeText("x") }
        // Climbs out of shared storage with "..", so only the canonical path shows where it points.
        val root = Environment.getExternalStorageDirectory().canonicalPath
        // Adds one "/.." for each slash in the root, which is enough to climb up to "/". For
        // example, "/storage/emulated/0" has 3 slashes, so three ".." steps are added, followed by
        // the private file's canonical path.
        val escaping = root + "/.." .repeat(root.count { it == '/' }) + private.canonicalPath
        listOf(private.path, appData.path, escaping, "${shared.path}.missing").forEach { path ->
            assertEquals(path, refused, AgentActionExecutor.execute(app, OpenLocalFileAction(path)))
            assertEquals(path, refused, AgentActionExecutor.execute(app, ShareLocalFileAction(path)))
        }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
