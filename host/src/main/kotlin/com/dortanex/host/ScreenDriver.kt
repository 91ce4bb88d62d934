package com.dortanex.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of the screen under Robolectric: reads the texts that the Compose screen shows
 * (its semantics tree) and acts on them as a user would (tap, type, back), letting the main looper
 * run between steps.
 */
class ScreenDriver(private val activity: Activity) {

    /** Runs the main looper for [millis], in small steps so background work can post back. */
    fun idle(millis: Long = 300) {
        var left = millis
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            left -= 50
        }
    }

    /** Idles until [condition] holds or [timeoutMillis] passes; returns whether it held. */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            idle(100)
            if (condition()) return true
        }
        return condition()
    }

    private fun roots(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        // Compose applies pending layout when it draws, which the host does not always do: lay out first.
        roots().forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.rootSemanticsNode) }
        return all
    }

    private fun SemanticsNode.label(): String {
        val parts = mutableListOf<String>()
        config.getOrNull(SemanticsProperties.ContentDescription)?.let { parts += it }
        config.getOrNull(SemanticsProperties.Text)?.let { texts -> parts += texts.map { it.text } }
        config.getOrNull(SemanticsProperties.EditableText)?.let { parts += "[${it.text}]" }
        return parts.joinToString(" ").trim()
    }

    /** The texts on screen (nodes that lie at least partly inside the window), one node a line, in tree order. */
    fun texts(): List<String> {
        val view = activity.window.decorView
        return nodes().filter { node ->
            val bounds = node.boundsInWindow
            bounds.right > 0f && bounds.bottom > 0f && bounds.left < view.width && bounds.top < view.height
        }.map { it.label() }.filter { it.isNotEmpty() }
    }

    private fun find(text: String, action: (SemanticsNode) -> Boolean): SemanticsNode? {
        val all = nodes().filter(action)
        return all.firstOrNull { it.label() == text }
            ?: all.firstOrNull { it.label().contains(text, ignoreCase = true) }
    }

    /**
     * Taps the clickable node whose text is (or contains) [text], else the smallest clickable node on
     * the line of that text (a check box beside its label).
     */
    fun tap(text: String): Boolean {
        val clickable = { node: SemanticsNode -> node.config.getOrNull(SemanticsActions.OnClick) != null }
        val node = find(text, clickable)
            ?: find(text) { true }?.let { label ->
                nodes().filter { clickable(it) && label.boundsInWindow.center.y in it.boundsInWindow.top..it.boundsInWindow.bottom }
                    .minByOrNull { it.boundsInWindow.width * it.boundsInWindow.height }
            }
            ?: return false
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
        return true
    }

    /** Types [value] into the text field whose label or content contains [field] (blank: the first). */
    fun type(field: String, value: String): Boolean {
        val editable = { node: SemanticsNode -> node.config.getOrNull(SemanticsActions.SetText) != null }
        val node = (if (field.isBlank()) nodes().firstOrNull(editable) else find(field, editable)) ?: return false
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
        return true
    }

    /** Scrolls the first scrollable node by [pixels] (negative: back up). */
    fun scroll(pixels: Float): Boolean {
        val node = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: return false
        node.config[SemanticsActions.ScrollBy].action?.invoke(0f, pixels)
        // The scroll is animated.
        idle(1000)
        return true
    }

    fun back() {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        idle()
    }

    /** Draws the window into a PNG file. */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
