package com.meldator.anan

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Drives the Compose windows of the running app (activity, dialogs, popups) through their semantics
 * trees, as a user would, since no Compose UI test library is served on Maven Central.
 */
class ComposeScreen {
    /**
     * Starts [activity] as a launcher would. Frames then come only as idle() moves the clock, so an
     * endless animation (a popup's position poll, a loading indicator) can't keep the looper busy.
     */
    fun <T : Activity> launch(activity: Class<T>): T {
        ShadowChoreographer.setPaused(true)
        // Two statics outlive a Robolectric test: the view-model factory keeps the first test's
        // Application (and so its files), and Compose's main-thread dispatcher keeps a dispatch
        // marked as scheduled after Robolectric emptied the looper, which would stall Compose.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        return Robolectric.buildActivity(activity).setup().get().also { idle() }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    fun idle() {
        repeat(3) {
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            roots().forEach { it.measureAndLayoutForTest() }
        }
    }

    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        return views.mapNotNull { composeRoot(it as View) }
    }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun nodes() = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.label() = listOfNotNull(
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.EditableText)?.text,
    ).joinToString(" ")

    /** Every label on screen, for assertions and failure messages. */
    fun texts(): List<String> = nodes().map { it.label() }

    /** Idles until [condition] holds, failing after [seconds] with [what] and the screen's labels. */
    fun waitUntil(seconds: Long = 5, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "$what not met; on screen: ${texts()}" }
            Thread.sleep(20)
        }
    }

    /** Waits for the topmost node whose label contains [text] and that [matches]. */
    fun find(text: String, seconds: Long = 5, matches: (SemanticsNode) -> Boolean = { true }): SemanticsNode {
        var found: SemanticsNode? = null
        waitUntil(seconds, "\"$text\"") {
            found = nodes().lastOrNull { text in it.label() && matches(it) }
            found != null
        }
        return found!!
    }

    fun click(text: String, seconds: Long = 5) {
        find(text, seconds) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types into the text field whose label contains [field] (any label when empty). */
    fun type(text: String, field: String = "") {
        find(field) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }
}
